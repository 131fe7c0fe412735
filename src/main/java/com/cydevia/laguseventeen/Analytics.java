package com.cydevia.laguseventeen;
import com.google.firebase.analytics.FirebaseAnalytics;
final class Analytics { static FirebaseAnalytics firebaseAnalytics; static void track(String category, String action, String label) { } }
