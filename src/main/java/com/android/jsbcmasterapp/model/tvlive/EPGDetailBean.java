package com.android.jsbcmasterapp.model.tvlive;

/**
 * One programme of a live channel's programme guide (EPG), kept as JSON in the live_appointment table when the user
 * asks to be reminded of it; nid is the channel's id, filled from the table's column.
 */
public class EPGDetailBean {
    public String nid;
}
