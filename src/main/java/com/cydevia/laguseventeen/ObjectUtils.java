package com.cydevia.laguseventeen;
final class ObjectUtils { static boolean equal(Object a, Object b) { return a == null ? b == null : a.equals(b); } }
