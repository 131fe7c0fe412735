package com.cydevia.laguseventeen;
public enum PlayerType { STREAM, DOWNLOAD }
