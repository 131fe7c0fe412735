package com.cydevia.laguseventeen;
final class TimeFormat { static String format(int ms) { return "0:00"; } }
