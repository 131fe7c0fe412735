package com.cydevia.laguseventeen;
class TrackDetails { String artist, album, year; }
