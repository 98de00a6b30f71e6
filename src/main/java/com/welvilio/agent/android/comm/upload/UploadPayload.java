package com.welvilio.agent.android.comm.upload;

public class UploadPayload{
    private String url;
    private String name;
    private byte[] data;

    public UploadPayload(String name,String url,byte[] data){
        this.name = name;
        this.url = url;
        this.data = data;
    }

    public String getUrl(){
        return this.url;
    }
    public String getName(){
        return this.name;
    }
    /** The part that goes into the upload URL's "?key=". */
    public String getKey(){
        return this.url;
    }
    /** The value sent in HttpClient's upload id header. */
    public String getHeaderValue(){
        return this.name;
    }
    public byte[] getData(){
        return this.data;
    }
    public void setData(byte[] data){
        this.data = data;
    }
    /**
     * Null data counts as zero bytes, so callers can size a payload without checking for null.
     */
    public int getDataLength(){
        if(data == null){
            return 0;
        }

        return data.length;
    }
}
