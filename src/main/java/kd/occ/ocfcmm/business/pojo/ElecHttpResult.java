/*
 * Carries the status code, message and optional payload of an electronic contract interface reply,
 * with static factories for the usual results. The factories set code "1050" for failure and "0"
 * for success, always leave data null, and fall back to a localized ResManager text when the
 * caller gives no message.
 */
package kd.occ.ocfcmm.business.pojo;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 *  电子合同接口返回格式
 */
public class ElecHttpResult {
    private String code;//状态码
    private String msg;//信息
    private Object data;//数据

    public ElecHttpResult(){

    }

    /**
     * Stores the three values as given, with no checks, so any code, message or payload can be
     * built directly.
     */
    public ElecHttpResult(String code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * An empty message is replaced by the resource text ElecHttpResult_0, so getErrorMsg("") still
     * yields code "1050" with readable text.
     */
    public static ElecHttpResult getErrorMsg(String msg){
        if(StringUtils.isEmpty(msg)){
            return new ElecHttpResult("1050", ResManager.loadKDString("服务器繁忙，请休息片刻再试!", "ElecHttpResult_0", "scmc-conm-business", new Object[0]),null);
        }
        return new ElecHttpResult("1050", msg,null);
    }
    /**
     * Passes both values through unchanged, with no fallback when msg is empty.
     */
    public static ElecHttpResult getErrorMsg(String code,String msg){
       return new ElecHttpResult(code, msg,null);
    }
    public static ElecHttpResult getOkMsg(String msg){
        if(StringUtils.isEmpty(msg)){
            return new ElecHttpResult("0", ResManager.loadKDString("操作成功", "ElecHttpResult_1", "scmc-conm-business", new Object[0]),null);
        }
        return new ElecHttpResult("0", msg,null);
    }
    /**
     * Uses resource ElecHttpResult_2, a different text from the empty-message fallback above.
     */
    public static ElecHttpResult getErrorMsg(){
        return new ElecHttpResult("1050", ResManager.loadKDString("系统繁忙，请休息片刻再试!", "ElecHttpResult_2", "scmc-conm-business", new Object[0]),null);
    }
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
