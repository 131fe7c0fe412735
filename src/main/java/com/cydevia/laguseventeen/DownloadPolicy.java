package com.cydevia.laguseventeen;
final class DownloadPolicy { static boolean isAllowed() { return true; } }
