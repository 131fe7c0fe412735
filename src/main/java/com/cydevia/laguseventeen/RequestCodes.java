package com.cydevia.laguseventeen;
final class RequestCodes { private static int next; static synchronized int nextCode() { return ++next; } }
