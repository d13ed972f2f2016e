package function;

import request.RequestSpec;

/** The caller's configuration of a request, run once on the new spec. */
public interface RequestBlock {
    void invoke(RequestSpec spec);
}
