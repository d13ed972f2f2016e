// Stand-in for the vendor RCSP watch library (com.jieli.jl_rcsp), served by no registry. Only the
// members the project calls.
package com.jieli.jl_rcsp.interfaces.watch;

public interface IWatchManager {
    boolean isInit();
}
