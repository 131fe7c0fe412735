package com.cydevia.laguseventeen;
interface TrackDetailsCallback { void onResult(TrackDetails result); }
