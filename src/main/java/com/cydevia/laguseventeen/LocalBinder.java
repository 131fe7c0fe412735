package com.cydevia.laguseventeen;
import android.os.Binder; import java.lang.ref.Reference; import java.lang.ref.WeakReference;
public class LocalBinder<T> extends Binder { public final Reference<T> serviceRef; public LocalBinder(T service) { serviceRef = new WeakReference<T>(service); } }
