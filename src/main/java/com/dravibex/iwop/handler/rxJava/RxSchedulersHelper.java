package com.dravibex.iwop.handler.rxJava;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxSchedulersHelper {

    /**
     * Work on io, results on the main thread.
     */
    public static <T> ObservableTransformer<T, T> io_main() {
        return upstream -> upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * For Retrofit answers: the request on io, the (already buffered) body on the main thread.
     */
    public static <T> ObservableTransformer<T, T> responseThread() {
        return io_main();
    }
}
