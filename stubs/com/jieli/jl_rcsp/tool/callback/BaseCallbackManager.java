// Stand-in for the vendor RCSP library (com.jieli.jl_rcsp), served by no registry. Only the members
// the project calls.
package com.jieli.jl_rcsp.tool.callback;

public class BaseCallbackManager {
    public interface CallbackImpl {
        void onPost(Object callback);
    }
}
