package com.welvilio.agent.android.comm.data;

/** A page's navigation timing as the page script sent it (ns in epoch ms, the rest offsets from ns). */
public class WebviewPerformanceTiming {
    public long ns, fs, reqs, rsps, rspe, dcles, dclee, di, dc, dl, les, lee, ues, uee, cs, ce, dls, dle, rds, rde, scs;
}
