// Stand-in for the vendor RCSP watch library (com.jieli.jl_rcsp), served by no registry. Only the
// members the project calls.
package com.jieli.jl_rcsp.interfaces.watch;

import com.jieli.jl_rcsp.model.base.BaseError;

public interface OnWatchOpCallback<T> {
    void onSuccess(T result);

    void onFailed(BaseError error);
}
