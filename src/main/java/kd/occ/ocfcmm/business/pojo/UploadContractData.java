/*
 * Mutable request object describing a contract to upload: its number, two signing flags, a list of
 * user ids and a notify URL. The four-argument constructor leaves userIds null, so it must be
 * filled through setUserIds. The flags are Boolean objects, so an unset flag reads as null, not
 * false.
 */
package kd.occ.ocfcmm.business.pojo;

import java.util.List;

/**
 * 上传合同
 */
public class UploadContractData {
    private String contractNo;
    private Boolean needHandSign;
    private Boolean selfSign;
    private List<String> userIds;
    private String notifyUrl;

    public UploadContractData(){

    }
    public UploadContractData(String contractNo,Boolean needHandSign,Boolean selfSign,String notifyUrl){
        this.contractNo=contractNo;
        this.needHandSign=needHandSign;
        this.selfSign=selfSign;
        this.notifyUrl=notifyUrl;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public Boolean getNeedHandSign() {
        return needHandSign;
    }

    public void setNeedHandSign(Boolean needHandSign) {
        this.needHandSign = needHandSign;
    }

    public Boolean getSelfSign() {
        return selfSign;
    }

    public void setSelfSign(Boolean selfSign) {
        this.selfSign = selfSign;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getUserIds.
     */
    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }
}
