/*
 * Gson builds this from the page script's JSON by reflection into private fields; there are no
 * setters. None of the fields has SerializedName, so each field name must match its JSON key
 * exactly, and renaming one silently leaves it at 0 or null.
 */
package com.welvilio.agent.android.comm.data;

import java.util.List;

/**
 * Gson target of the page script's pageData JSON: PD is the page's navigation timing, RD its
 * resource timings, ED its script error rows.
 */
public class ReceivedData {

    private PDBean PD;
    private List<RDBean> RD;
    /**
     * Each error row is a list of strings, not an object, so its columns are read by position.
     */
    private List<List<String>> ED;

    public PDBean getPD() {
        return PD;
    }

    public List<RDBean> getRD() {
        return RD;
    }

    public List<List<String>> getED() {
        return ED;
    }

    /**
     * Static, so Gson can create it without an outer ReceivedData instance.
     */
    public static class PDBean {
        private String url;
        private String pvid;
        /**
         * Whole-number timing keys read as longs; a key that is absent stays 0.
         */
        private long ns, fs, reqs, rsps, rspe, dl, di, dcles, dclee, dc, les, lee, ues, uee, rds, rde, dls, dle, cs, ce, scs;
        private int jen;
        private int pfl;

        public String getUrl() { return url; }
        public String getPvid() { return pvid; }
        public long getNs() { return ns; }
        public long getFs() { return fs; }
        public long getReqs() { return reqs; }
        public long getRsps() { return rsps; }
        public long getRspe() { return rspe; }
        public long getDl() { return dl; }
        public long getDi() { return di; }
        public long getDcles() { return dcles; }
        public long getDclee() { return dclee; }
        public long getDc() { return dc; }
        public long getLes() { return les; }
        public long getLee() { return lee; }
        public long getUes() { return ues; }
        public long getUee() { return uee; }
        public long getRds() { return rds; }
        public long getRde() { return rde; }
        public long getDls() { return dls; }
        public long getDle() { return dle; }
        public long getCs() { return cs; }
        public long getCe() { return ce; }
        public long getScs() { return scs; }
        public int getJen() { return jen; }
        public int getPfl() { return pfl; }
    }

    /**
     * Static for the same reason as PDBean.
     */
    public static class RDBean {
        private String name;
        private String rt;
        /**
         * These resource timings are doubles, so fractional values keep their fraction; ts, ens
         * and des below are longs.
         */
        private double st, dr, fs, dls, dle, cs, ce, scs, reqs, rsps, rspe;
        private long ts, ens, des;

        public String getName() { return name; }
        public String getRt() { return rt; }
        public double getSt() { return st; }
        public double getDr() { return dr; }
        public double getFs() { return fs; }
        public double getDls() { return dls; }
        public double getDle() { return dle; }
        public double getCs() { return cs; }
        public double getCe() { return ce; }
        public double getScs() { return scs; }
        public double getReqs() { return reqs; }
        public double getRsps() { return rsps; }
        public double getRspe() { return rspe; }
        public long getTs() { return ts; }
        public long getEns() { return ens; }
        public long getDes() { return des; }
    }
}
