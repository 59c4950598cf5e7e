package net.fenrirel.android.analytics;

/**
 * Plain holder for the CIP status: four strings for IKE, IPsec, flows and Mbps, all starting
 * empty, and two failure counters starting at zero. Setters store what they are given with no
 * checks, so a null string can replace the empty default, and nothing here changes the counters on
 * its own.
 */
public class CipStatus {
    private String mCipIke = "";
    private String mCipIpsec = "";
    private String mCipFlows = "";
    private String mCipMbps = "";
    private int mIkeFailCount = 0;
    private int mIpsecFailCount = 0;
    
    public String getCipIke() {
        return mCipIke;
    }
    
    public String getCipIpsec() {
        return mCipIpsec;
    }
    
    public String getCipFlows() {
        return mCipFlows;
    }
    
    public String getCipMbps() {
        return mCipMbps;
    }
    
    public int getIkeFailCount() {
        return mIkeFailCount;
    }
    
    public int getIpsecFailCount() {
        return mIpsecFailCount;
    }
    
    public void setCipIke(String value) {
        mCipIke = value;
    }
    
    public void setCipIpsec(String value) {
        mCipIpsec = value;
    }
    
    public void setCipFlows(String value) {
        mCipFlows = value;
    }
    
    public void setCipMbps(String value) {
        mCipMbps = value;
    }
    
    public void setIkeFailCount(int value) {
        mIkeFailCount = value;
    }
    
    public void setIpsecFailCount(int value) {
        mIpsecFailCount = value;
    }
}
