package app.future;

import D0.e_2;

import java.util.concurrent.Future;

public interface ListenableFuture extends Future {
    void addListener(PackEntry entry, e_2 callback);
}
