/*
 * Drives the electronic contract-signing workflow against a remote signing service: registering a
 * contract file, submitting it for signing, fetching a hand-sign link and texting it to a signer,
 * pulling back the signed PDF, and revoking a contract. Each remote call first builds an endpoint
 * URL with getFinalUrl and an AES-encrypted "sign" payload with getSign, sharing one freshly
 * generated nonce between the two. The caller's party names are resolved into the service's
 * kdappid, uuid and userid by getSignParam, which reads the authenticated contractsubject and
 * companyauth records. Every outcome, including validation failures, network errors and empty
 * responses, is returned as an ElecHttpResult whose code "0" means success, and higher-level
 * methods chain the lower ones only after that code.
 */
package kd.occ.ocfcmm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;
import kd.occ.ocfcmm.business.pojo.FormDataEntity;
import kd.occ.ocfcmm.business.pojo.UploadContractData;

/**
 * Stateless helper; every method is static and the only shared state is the endpoint constants
 * read once when the class loads.
 */
public class ElecSignHelper {

    /**
     * Log messages never contain the uuid value itself; every parameter-check message masks it as
     * "******" when present.
     */
    private static Log logger = LogFactory.getLog(ElecSignHelper.class);

    //电子签章服务地址，可由系统属性 elecsign.dev.url、elecsign.pro.url 指定
    private static String DEV_URL = System.getProperty("elecsign.dev.url", "https://testpay.esign.example/contractDev");

    /**
     * Chosen by getFinalUrl only when the env.type system property is "prod"; DEV_URL is used for
     * "test" or "dev". Both are read from system properties once at class load, so changing the
     * property afterwards has no effect until restart.
     */
    private static String PRO_URL = System.getProperty("elecsign.pro.url", "https://pay.esign.example/contract");

    //创建电子签章合同接口
    private static String CREATE_CONTRACT_URl = "/api/contract/upload";

    //上传合同至电子合同服务器接口
    private static String UPLOAD_CONTRACT_URl = "/api/contract/toHandSign";

    //获取合同手签链接接口
    private static String HAND_SIGN_URl = "/api/contract/getHandSignURL";

    //短信发送接口
    private static String SMS_SEND_URl = "/api/contract/sms";

    //获取签章文件下载地址接口
    private static String DOWNLOAD_SIGN_URl = "/api/contract/refresh";

    //合同撤销
    private static String REVOKE_SIGN = "/api/contract/cancel";

    //合同上传回调地址
    private static String NOTIFY_URl = "kapi/app/ocfcmm/occNotifySignResult";

    //合同模板id，写死为默认
    private static String templateID = "cosmic-public-template";

    /**
     * Compared case-insensitively against ElecHttpResult.getCode(); a null code never equals it,
     * so it counts as failure.
     */
    private static final String HttpOk = "0";//接口返回0表示成功

    /**
     * Registers a contract with the service: the attachment at fileNameWithUrl is streamed as a
     * multipart "file" part alongside the encrypted "sign" field that carries contractNo and the
     * fixed template id. The JSON reply is parsed straight into ElecHttpResult; an empty reply or
     * any exception becomes a localized error result instead of being thrown.
     */
    public static ElecHttpResult createContract(String kdAppId, String uuid, String contractNo, String fileNameWithUrl, String filename) {
        // A 32-character hex nonce (a random UUID with its hyphens removed); the same value must
        // go into both the URL and the signed body, so it is generated once per call.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // Missing kdAppId or uuid means the party has no registered credentials, which is why the
        // message points at registration or authentication rather than at bad input.
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)) {
            logger.error("createContract-1:创建合同参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    "; contractNo="+contractNo + " ;fileNameWithUrl="+ fileNameWithUrl);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，合同主体还未进行注册或认证，请检查数据", "ElecSignHelper_0",
                    "occ-ocfcmm-business",new Object[0]));
        }
        if (StringUtils.isEmpty(contractNo)) {
            logger.error("createContract-2:创建合同参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    "; contractNo="+contractNo + " ;fileNameWithUrl="+ fileNameWithUrl);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，签章编码自动生成失败", "ElecSignHelper_1",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // Stays null only until one of the branches below assigns it; the empty-reply branch
        // assigns an error and falls through to the final return.
        ElecHttpResult result = null;
        // getFinalUrl throws KDBizException when env.type is not prod, test or dev; that exception
        // is not caught here and propagates to the caller.
        String url = getFinalUrl(CREATE_CONTRACT_URl, kdAppId, nonce);
        Map<String, String> contractData = new HashMap<>();
        contractData.put("contractNo", contractNo);
        contractData.put("templateID", templateID);
        // Unlike the other callers, which only test for null, this one also rejects an empty sign
        // string.
        String sign = ElecSignHelper.getSign(uuid, nonce, contractData);
        if (StringUtils.isEmpty(sign)) {
            logger.error("createContract-3:获取数字签名失败");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，文件加密失败", "ElecSignHelper_2",
                    "occ-ocfcmm-business",new Object[0]));
        } else {
            try {
                // The file id stored in the attachment's ffileid field is read back through the
                // platform attachment file service, so the stream comes from stored attachment
                // content rather than from the local disk.
                FileService service = FileServiceFactory.getAttachmentFileService();
                InputStream is = service.getInputStream(fileNameWithUrl);
                List<FormDataEntity> formDataEntities = new ArrayList<>();
                formDataEntities.add(new FormDataEntity("sign", sign));
                logger.info("创建合同：文件名称"+filename);
                // Posts as multipart/form-data: a plain "sign" text part plus the file part named
                // with the original attachment name, which the service receives as the document
                // name.
                String data = HttpClientHelper.postFile(url, null, formDataEntities,
                        new FormDataEntity("file", is, filename));
                // An empty body is treated as a network problem rather than a service error,
                // because no code is available to inspect.
                if (StringUtils.isEmpty(data)) {
                    logger.error("createContract-4：创建合同失败，返回数据为null");
                    result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                            "occ-ocfcmm-business",new Object[0]));
                } else {
                    // The service's own code and message are passed through unchanged, so a
                    // non-zero code from the server reaches uploadContract as is.
                    result = JSONObject.parseObject(data, ElecHttpResult.class);
                    return result;
                }
            } catch (Exception e) {
                logger.error("createContract-5:创建合同发生错误,错误信息："+e.getMessage());
                return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                        "occ-ocfcmm-business",new Object[0]));
            }
        }
        // Reached only after an empty reply, in which case result holds the network-error message.
        return result;
    }

    /**
     * Submits an already registered contract for hand signing and registers the callback the
     * service notifies when signing finishes. A null userids list passes validation and is sent as
     * is; only a non-null empty list is rejected.
     */
    public static ElecHttpResult toUploadContract(String kdAppId, String uuid, String contractNo, List<String> userids) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // The parameter check returns the default error result without a localized message, unlike
        // createContract.
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(contractNo) || (userids != null &&  userids.size() <= 0)) {
            logger.error("toUploadContract-1:上传合同参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    " ;contractNo="+contractNo + ";userids.size="+ userids);
            return ElecHttpResult.getErrorMsg();
        }
        // The URL is built before the request context is read, so an unsupported env.type fails
        // before any callback URL is assembled.
        String url = getFinalUrl(UPLOAD_CONTRACT_URl, kdAppId, nonce);
        RequestContext context = RequestContext.get();
        String contextPath = context.getClientFullContextPath();
        // Guarantees exactly one slash before the callback path; for example a context path ending
        // in "/ierp" becomes ".../ierp/kapi/app/ocfcmm/occNotifySignResult?accountId=<id>&".
        if (!contextPath.endsWith("/")) {
            contextPath = contextPath + "/";
        }

        // The callback URL carries the current accountId as a query parameter and ends with "&",
        // leaving room for the service to append its own parameters.
        UploadContractData uploadContractData = new UploadContractData(contractNo, true, true,
                contextPath + NOTIFY_URl + "?accountId=" + context.getAccountId()+"&");
        logger.info("toUploadContract-2:上传合同回调url:"+contextPath + NOTIFY_URl + "?accountId=" + context.getAccountId()+"&");
        uploadContractData.setUserIds(userids);
        // The whole UploadContractData object is serialized inside the signed body, so the user
        // ids must be set on it before signing.
        String sign = ElecSignHelper.getSign(uuid, nonce, uploadContractData);
        ElecHttpResult httpResult = null;
        if (sign == null) {
            logger.error("toUploadContract-3:获取数字签名失败");
            return ElecHttpResult.getErrorMsg();
        } else {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("sign", sign);
                // The request body is only {"sign": <encrypted text>}; every business field
                // travels inside the encrypted payload.
                String data = JSON.toJSONString(map);
                httpResult = HttpClientHelper.postjson(url, null, data);
                // A null parse result from postjson is turned into a "server not responding" error
                // so callers always get a non-null result on this path.
                if (httpResult == null) {
                    logger.error("toUploadContract-4:：上传合同失败，返回数据为null");
                    httpResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                            "occ-ocfcmm-business",new Object[0]));
                }
            } catch (Exception e) {
                logger.error("toUploadContract-5:上传合同发生错误："+e.getMessage());
                httpResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                        "occ-ocfcmm-business",new Object[0]));
            }
        }
        return httpResult;
    }

    /**
     *上传合同
     */
    public static ElecHttpResult uploadContract(String parta , String partb, String billno, String pkid) {
        // Finds every attachment stored in the "signattachment" panel of the bill whose primary
        // key is pkid.
        QFilter finterId = new QFilter("finterid", "=", pkid);
        QFilter panelKey =  new QFilter("fattachmentpanel", "=", "signattachment");
        // Loads the file id and display name of each matching attachment; exactly one is allowed
        // to be the document to sign.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_attachment", "ffileid,fextname,fattachmentname",
                finterId.and(panelKey).toArray());
        String url = null;
        String filename = null;
        // On the second iteration url is already set, so more than one attachment in the panel
        // aborts with a uniqueness error before any remote call is made.
        for(DynamicObject file : load) {
            if (!StringUtils.isEmpty(url)){
                return ElecHttpResult.getErrorMsg(ResManager.loadKDString("发现签章附件中有多个待签章文档，请确保唯一", "ElecSignHelper_5",
                        "occ-ocfcmm-business",new Object[0]));
            }
            url = file.getString("ffileid");
            filename = file.getString("fattachmentname");
        }
        // An empty panel, or a single attachment whose file id is empty, both leave url empty and
        // end here.
        if (StringUtils.isEmpty(url)) {
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("请先维护签章文件", "ElecSignHelper_6",
                    "occ-ocfcmm-business",new Object[0]));
        }

        // The credentials always belong to the party named by parta, so the contract is registered
        // under party A's account.
        Map<String, String> signParam = getSignParam(parta, partb, "parta");
        if (signParam.size() <= 0) {
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取签约双方信息失败", "ElecSignHelper_7",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // getSignParam signals failure with success "0" and a localized msg, which is passed
        // straight to the caller.
        if ("0".equals(signParam.get("success"))) {
            return ElecHttpResult.getErrorMsg(signParam.get("msg"));
        }
        // billno doubles as the service-side contract number, so later calls for the same bill
        // must pass the same billno.
        ElecHttpResult createResult = createContract(signParam.get("kdappid"), signParam.get("uuid"),
                billno, url, filename);
        if (createResult == null) {
            logger.error("uploadContract-1：创建合同失败，返回数据为null");
            createResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // Registration and submission are two separate remote calls; submission runs only when
        // registration returned code "0".
        String createCode = createResult.getCode();
        if (HttpOk.equalsIgnoreCase(createCode)) {
            String userid = signParam.get("userid");
            // An empty userid is sent as null rather than as an empty list, because
            // toUploadContract would reject an empty list.
            ElecHttpResult uploadResult = toUploadContract(signParam.get("kdappid"),
                    signParam.get("uuid"), billno,
                    StringUtils.isEmpty(userid) ? null : Collections.singletonList(userid));
            if (uploadResult == null) {
                logger.error("uploadContract-2：上传合同失败，返回数据为null");
                uploadResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                        "occ-ocfcmm-business",new Object[0]));
            }
            // On success the submission result is returned, so the caller sees the second call's
            // outcome; otherwise the registration failure is returned at the end.
            return uploadResult;
        }
        return createResult;
    }

    /**
     * Asks the service for the URL a signer opens to sign contractNo by hand. The signed body
     * carries contractNo and the userIds list, which may be null when the caller has no user id;
     * the URL comes back inside the result's data.
     */
    public static ElecHttpResult getHandSignUrl(String kdAppId, String uuid, String contractNo, List<String> userids) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // Only a non-null empty list fails this check; a null userids list is accepted.
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(contractNo) || (userids != null &&  userids.size() <= 0)) {
            logger.error("getHandSignUrl-1:获取手签地址参数缺失 kdappid="+kdAppId+"; uuid="
                    +(StringUtils.isEmpty(uuid) ? "" : "******") + " ;contractNo="+contractNo + ";userids.size="+ userids);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，参数缺失", "ElecSignHelper_8",
                    "occ-ocfcmm-business",new Object[0]));
        }
        String url = getFinalUrl(HAND_SIGN_URl, kdAppId, nonce);
        // Sent as Map<String, Object> so that the list serializes as a JSON array inside the
        // encrypted payload.
        Map<String, Object> handSignData = new HashMap<>();
        handSignData.put("contractNo", contractNo);
        handSignData.put("userIds", userids);
        String sign = ElecSignHelper.getSign(uuid, nonce, handSignData);
        ElecHttpResult result = null;
        if (sign == null) {
            logger.error("getHandSignUrl-2:获取手签地址时，获取数字签名失败");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取数字签名失败", "ElecSignHelper_9",
                    "occ-ocfcmm-business",new Object[0]));
        } else {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("sign", sign);
                String data = JSON.toJSONString(map);
                // Failures are never thrown from here: a null reply and any exception are both
                // turned into localized error results.
                result = HttpClientHelper.postjson(url, null, data);
                if (result == null) {
                    logger.error("getHandSignUrl-3:getHandSignUrl：获取手签地址失败，返回数据为null");
                    result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                            "occ-ocfcmm-business",new Object[0]));
                }
            } catch (Exception e) {
                result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                        "occ-ocfcmm-business",new Object[0]));
                logger.error("getHandSignUrl-4:"+ e.getMessage());
            }
        }
        return result;
    }

    /**
     * Has the service text a signing link to one user. The localized prompt and the link are
     * sealed inside the encrypted payload, so the service receives them only through the sign
     * field.
     */
    private static ElecHttpResult sendSignUrlWithMessage(String kdAppId, String uuid, String userid, String msgUrl) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(userid) || StringUtils.isEmpty(msgUrl)) {
            logger.error("sendSignUrlWithMessage-1:发送短信参数缺失 kdappid=" + kdAppId + "; uuid=" + (StringUtils.isEmpty(uuid) ? "" : "******") + ";userid=" + userid + " ;msgurl:" + msgUrl);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，参数缺失", "ElecSignHelper_8",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // The nonce drawn above is used both here and in getSign below, matching the URL to the
        // signed body.
        String url = getFinalUrl(SMS_SEND_URl, kdAppId, nonce);
        ElecHttpResult result = null;
        Map<String, String> sendMessageData = new HashMap<>();
        sendMessageData.put("url", msgUrl);
        sendMessageData.put("userId", userid);
        // The text is resolved in the current user's language at call time.
        sendMessageData.put("message", ResManager.loadKDString("您有一份待签署的文件，请点击链接进行操作", "ElecSignHelper_26",
                "occ-ocfcmm-business",new Object[0]));
        String sign = ElecSignHelper.getSign(uuid, nonce, sendMessageData);
        if (sign == null) {
            logger.error("sendSignUrlWithMessage-2:发送签章地址时，获取数字签名失败");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，获取数字签名失败", "ElecSignHelper_11",
                    "occ-ocfcmm-business",new Object[0]));
        } else {
            try {
                Map<String, String> map = new HashMap<>();
                map.put("sign", sign);
                String data = JSON.toJSONString(map);
                // Same body shape as the other POST calls: a single "sign" field holding the
                // encrypted payload.
                result = HttpClientHelper.postjson(url, null, data);
                if (result == null) {
                    logger.error("sendSignUrlWithMessage-3：乙方签章发送短信失败，返回数据为null");
                    result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                            "occ-ocfcmm-business",new Object[0]));
                }
            } catch (Exception e) {
                result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                        "occ-ocfcmm-business",new Object[0]));
                logger.error("sendSignUrlWithMessage-4:"+ e.getMessage());
            }
        }
        return result;
    }

    /**
     * 签章发送短信，签约方须在系统中认证才允许发送短信
     */
    public static ElecHttpResult sendMessage(String partaName, String partbName, String contractNo, String type) {
        // type selects whose userid is used ("parta" for party A, anything else for party B);
        // kdappid and uuid are resolved by getSignParam.
        Map<String, String> partbparam = ElecSignHelper.getSignParam(partaName, partbName, type);
        if (partbparam.size() <= 0) {
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取签约双方信息失败", "ElecSignHelper_7",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // A failed lookup stops the flow before any remote call, returning getSignParam's own
        // message.
        if ("0".equals(partbparam.get("success"))) {
            return ElecHttpResult.getErrorMsg(partbparam.get("msg"));
        }
        // Step one of two: fetch the hand-sign URL for the chosen party; its data is read only
        // when the code is "0".
        ElecHttpResult handSignUrl = ElecSignHelper.getHandSignUrl(partbparam.get("kdappid"), partbparam.get("uuid"), contractNo,
                StringUtils.isEmpty(partbparam.get("userid")) ? null : Collections.singletonList(partbparam.get("userid")));
        String handSignUrlCode = handSignUrl.getCode();
        // Step two runs only after the link was obtained; otherwise the link failure is returned
        // unchanged.
        if (HttpOk.equalsIgnoreCase(handSignUrlCode)) {
            logger.info("sendMessage-1:获取签约链接成功");
            // The data returned on success is cast to a map and read under the "handSignUrl" key;
            // that URL becomes the SMS link.
            Map<String, String> data = (Map<String, String>) handSignUrl.getData();
            // The same kdappid, uuid and userid are reused, so the text goes to the same user the
            // link was issued for.
            ElecHttpResult msgResult = ElecSignHelper.sendSignUrlWithMessage(partbparam.get("kdappid"),
                    partbparam.get("uuid"), partbparam.get("userid"), data.get("handSignUrl"));
            if (msgResult == null) {
                logger.error("sendMessage-2：签章发送短信失败，返回数据为null");
                msgResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                        "occ-ocfcmm-business",new Object[0]));
                return msgResult;
            }
            String msgcode = msgResult.getCode();
            // An OK result with a fixed localized message is returned only when both the link and
            // the SMS calls report code "0".
            if (HttpOk.equalsIgnoreCase(msgcode)) {
                logger.info("sendMessage-3:发送签约链接成功");
                return ElecHttpResult.getOkMsg(ResManager.loadKDString("已成功发送签约短信", "ElecSignHelper_12",
                        "occ-ocfcmm-business",new Object[0]));
            } else {
                logger.error("sendMessage-4:发送签约链接失败");
                return msgResult;
            }
        } else {
            logger.error("sendMessage-5:获取签约链接失败");
            return handSignUrl;
        }
    }

    /**
     * 获取电子签章地址
     */
    public static ElecHttpResult getSignUrl(String partaName, String partbName, String contractNo, String type) {
        // Same party lookup as sendMessage, but the hand-sign URL is returned to the caller
        // instead of being sent by SMS.
        Map<String, String> param = ElecSignHelper.getSignParam(partaName, partbName, type);
        if (param.size() <= 0) {
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取签约双方信息失败", "ElecSignHelper_7",
                    "occ-ocfcmm-business",new Object[0]));
        }
        if ("0".equals(param.get("success"))) {
            return ElecHttpResult.getErrorMsg(param.get("msg"));
        }
        // The userid is always wrapped in a single-element list here, even when it is empty.
        ElecHttpResult handSignUrl = ElecSignHelper.getHandSignUrl(param.get("kdappid"), param.get("uuid"), contractNo,
                Collections.singletonList(param.get("userid"))
                );
        if (handSignUrl == null) {
            handSignUrl = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                    "occ-ocfcmm-business",new Object[0]));
        }
        return handSignUrl;
    }

    /**
     * 获取必要合同信息
     */
    public static Map<String, String> getSignParam(String aname, String bname, String type) {
        // Returned map keys: success ("1" or "0"), msg on failure, and userid, kdappid and uuid on
        // success. Callers test success before reading the other keys.
        HashMap<String, String> param = new HashMap<>();

        // Identical names are rejected because each party is later told apart only by comparing
        // its record's name with aname.
        if (StringUtils.isEmpty(aname) || StringUtils.isEmpty(bname) || aname.equals(bname)) {
            param.put("success", "0");
            param.put("msg", ResManager.loadKDString("甲乙双方名称不能为空或相同", "ElecSignHelper_13",
                    "occ-ocfcmm-business",new Object[0]));
            return param;
        }
        // A party may appear as a contract subject (matched on fiorg.ffirmname) or as an
        // authenticated company (matched on bizpartner.name); each query accepts either party
        // name.
        QFilter aSubFilter = new QFilter("fiorg.ffirmname", "=", aname);
        QFilter bSubFilter = new QFilter("fiorg.ffirmname", "=", bname);
        QFilter aAuthFilter = new QFilter("bizpartner.name", "=", aname);
        QFilter bAuthFilter = new QFilter("bizpartner.name", "=", bname);
        QFilter resultcode = new QFilter("resultcode", "=", "1");
        QFilter isauthed = new QFilter("isauthed", "=", "1");
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        // Only records that are authenticated, have result code "1", are enabled and have status
        // "C" take part.
        QFilter commonFilter = isauthed.and(resultcode).and(enable).and(status);
        // copy() gives this first query its own filter, separate from commonFilter, which is then
        // extended again for the second query.
        DynamicObject[] contractsubject = BusinessDataServiceHelper.load("contractsubject",
                "companyid,kdappid,uuid,fiorg.ffirmname",
                commonFilter.copy().and(aSubFilter.or(bSubFilter)).toArray());

        // Only contractsubject records load a uuid; companyauth records supply companyid and
        // kdappid but no uuid.
        DynamicObject[] companyauth = BusinessDataServiceHelper.load("companyauth",
                "companyid,kdappid,bizpartner.name",
                commonFilter.and(aAuthFilter.or(bAuthFilter)).toArray());
        logger.info("geySignParam-querySuccessfully1");
        // Exactly one record of each kind is required: one party must be a contract subject and
        // the other an authenticated company, for example A as contract subject and B as company.
        // Two contract subjects, or none, fail here.
        if (contractsubject == null || companyauth == null || contractsubject.length != 1 || companyauth.length != 1) {
            param.put("success", "0");
            param.put("msg", ResManager.loadKDString("签约双方必须是在系统中唯一认证的“合同主体”与“签约主体”", "ElecSignHelper_27",
                    "occ-ocfcmm-business",new Object[0]));
            return param;
        }
        logger.info("geySignParam-querySuccessfully2");
        // Both records are merged into one list so a single loop can sort them into party A and
        // party B by name.
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        dynamicObjects.addAll(Arrays.stream(contractsubject).collect(Collectors.toList()));
        dynamicObjects.addAll(Arrays.stream(companyauth).collect(Collectors.toList()));
        DynamicObject pa = null;
        DynamicObject pb = null;
        // The entity type name tells which name field to read; whichever record's name equals
        // aname becomes pa, and any other becomes pb.
        for (DynamicObject object : dynamicObjects) {
            String billtype = object.getDataEntityType().getName();
            if ("contractsubject".equals(billtype)) {
                String ffirname = object.getString("fiorg.ffirmname");
                // An empty name stops the loop, which leaves pa or pb unset and leads to the
                // failure below.
                if (StringUtils.isEmpty(ffirname)) {
                    break;
                }
                // When both records carry aname, the second one overwrites pa and pb stays null,
                // so the pair is rejected.
                if (aname.equals(ffirname)) {
                    pa = object;
                } else {
                    pb = object;
                }
            } else {
                String bizname = object.getString("bizpartner.name");
                if (StringUtils.isEmpty(bizname)) {
                    break;
                }
                if (aname.equals(bizname)) {
                    pa = object;
                } else {
                    pb = object;
                }
            }
        }
        // Both sides must be found; a record that matched neither party would otherwise leave one
        // side empty.
        if (pa == null || pb == null) {
            param.put("success", "0");
            param.put("msg", ResManager.loadKDString("签约双方必须是在系统中唯一认证的“合同主体”与“签约主体”", "ElecSignHelper_27",
                    "occ-ocfcmm-business",new Object[0]));
            return param;
        }

        // companyid supplies the userid; kdappid and uuid are read below from whichever of the two
        // records is the contract subject.
        String userida = pa.getString("companyid");
        String kdappida = pa.getString("kdappid");
        String useridb = pb.getString("companyid");
        String kdappidb = pb.getString("kdappid");
        param.put("success", "1");
        // The userid always follows type, but the credentials always come from the contractsubject
        // record. For example, with A as contract subject and B as company, "parta" gives A's
        // userid and A's credentials, while "partb" gives B's userid and still A's kdappid and
        // uuid.
        if ("parta".equalsIgnoreCase(type)) {
            String name = pa.getDataEntityType().getName();
            param.put("userid", userida);
            // If pa is not the contract subject, the size checks above guarantee that pb is, so
            // pb's kdappid and uuid are used.
            if ("contractsubject".equals(name)) {
                param.put("kdappid", kdappida);
                String uuida = pa.getString("uuid");
                param.put("uuid", uuida);
            } else {
                String uuidb = pb.getString("uuid");
                param.put("kdappid", kdappidb);
                param.put("uuid", uuidb);
            }
        } else {
            // Mirror of the parta branch: the userid comes from pb and the credentials from
            // whichever record is the contract subject.
            String name = pb.getDataEntityType().getName();
            param.put("userid", useridb);
            if ("contractsubject".equals(name)) {
                String uuidb = pb.getString("uuid");
                param.put("kdappid", kdappidb);
                param.put("uuid", uuidb);
            } else {
                String uuida = pa.getString("uuid");
                param.put("kdappid", kdappida);
                param.put("uuid", uuida);
            }
        }
        // On success the map holds success "1", userid, kdappid and uuid; msg is absent.
        return param;
    }


    /**
     * 下载签章文件
     */
    public static ElecHttpResult downloadSignFile(String kdAppId, String uuid, String formid, String pkValue, String billno, String contractname) {
        // formid and pkValue identify the bill whose signature panel receives the signed file;
        // billno is the contract number given to the service.
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(billno) || StringUtils.isEmpty(formid)
                || StringUtils.isEmpty(pkValue)) {
            logger.error("获取签章文件地址参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    " ;billno="+billno + " ;formid="+ formid + " ;pkid=" +pkValue);
            return ElecHttpResult.getErrorMsg();
        }
        // Asks the service for the current state of the contract; the response includes where the
        // signed PDF can be fetched.
        ElecHttpResult signUrl = getDownloadSignUrl(kdAppId, uuid, billno);
        logger.info("电子签章：获取签章文件下载地址"+JSON.toJSONString(signUrl));
        // A null result skips both branches and ends in the generic "cannot get the download URL"
        // error below.
        if (signUrl != null && HttpOk.equalsIgnoreCase(signUrl.getCode())) {
            // On success the data is expected to be a JSON array; only its first element is read,
            // at the path data[0].sealInfo.downloadUrl.
            JSONArray data = (JSONArray) signUrl.getData();
            if (data != null && data.size() > 0) {
                // An empty first element, a missing sealInfo or an empty downloadUrl all fall
                // through to the generic error below.
                JSONObject data0 = (JSONObject) data.get(0);
                if (data0 != null && data0.size() > 0) {
                    JSONObject sealInfo = data0.getJSONObject("sealInfo");
                    if (sealInfo != null) {
                        String downloadUrl = sealInfo.getString("downloadUrl");
                        logger.info("电子签章：文件下载地址："+ downloadUrl);
                        if (!StringUtils.isEmpty(downloadUrl)) {
                            try {
                                // Fetches the signed file from downloadUrl and stores it on the
                                // bill.
                                ElecHttpResult elecHttpResult = replaceSignAttachment(downloadUrl, formid, pkValue, contractname);
                                if (elecHttpResult == null) {
                                    logger.error("downloadSignFile：替换签章附件失败，返回数据为null");
                                    elecHttpResult = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                                            "occ-ocfcmm-business",new Object[0]));
                                }
                                return elecHttpResult;
                            } catch (Exception e) {
                                logger.error("绑定文件出错：" +e.getMessage());
                                return ElecHttpResult.getErrorMsg(String.format(ResManager.loadKDString("下载文件出错：%s", "ElecSignHelper_15",
                                        "occ-ocfcmm-business",new Object[0]), e.getMessage()));
                            }
                        }
                    }
                }
            }
        } else if (signUrl != null) {
            // A non-OK service code is reported with the service's own message rather than the
            // generic one.
            logger.error("错误code:"+signUrl.getCode()+"数据内容："+JSON.toJSONString(signUrl));
            return ElecHttpResult.getErrorMsg(signUrl.getMsg());
        }
        // Shared fallback for a null result and for any missing piece of the download path in a
        // successful result.
        logger.error("获取文件下载地址出错 signurl="+JSON.toJSONString(signUrl));
        return ElecHttpResult.getErrorMsg(ResManager.loadKDString("获取文件下载地址出错", "ElecSignHelper_16",
                "occ-ocfcmm-business",new Object[0]));
    }


    /**
     * 替换签章附件
     */
    private static ElecHttpResult replaceSignAttachment(String url, String formId, String pkValue, String fileName) {

        // Downloads the signed file from url, stages it in the temporary file cache, moves it into
        // the file service, and attaches it to the bill's "signattachment" panel. Any failure
        // after the download is logged and reported as a generic "download failed" result rather
        // than thrown.
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(formId) || StringUtils.isEmpty(pkValue)) {
            logger.error("替换签章文件参数缺失，formid: "+formId +" , pkValue= "+ pkValue +" , url=" +url);
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("替换签章文件参数缺失", "ElecSignHelper_18",
                    "occ-ocfcmm-business",new Object[0]));
        }
        // The stream is closed in the finally block below on every path once it has been obtained.
        InputStream inputStream = HttpClientHelper.getInputStreamByWebUrl(url);

        if(inputStream == null) {
            logger.error("获取到的inputstream为空");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("操作失败，服务器网络状态不佳，请稍后再试", "ElecSignHelper_3",
                    "occ-ocfcmm-business",new Object[0]));
        }


        try{
            // Passed unchanged as the "size" entry of the attachment record; it does not come from
            // the downloaded stream.
            int size = 261120;
            // The file first goes into the shared temporary file cache because
            // saveTempToFileService takes a temporary-file URL, not a stream.
            TempFileCache fileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // Without a contract name, a localized default name built from pkValue is used;
            // otherwise ".pdf" is appended, so callers pass the name without an extension.
            if(StringUtils.isEmpty(fileName)){
                fileName = String.format(ResManager.loadKDString("示例云合同%s.pdf", "ElecSignHelper_19",
                        "occ-ocfcmm-business",new Object[0]), pkValue);
            }else{
                fileName = fileName + ".pdf";
            }
            // Saves the whole stream under fileName and returns the cache URL used in the next two
            // steps.
            String  asUrl  = fileCache.saveAsUrl(fileName, inputStream, 20000);

            // The cache URL is passed through EncreptSessionUtils.encryptSession before
            // saveTempToFileService receives it.
            asUrl = EncreptSessionUtils.encryptSession(asUrl);
            logger.info("附件保存redis");
            // Copies the cached file into the file service under the "conm" app, bound to formId
            // and pkValue; an empty returned path is treated as failure.
            String xdurl = AttachmentServiceHelper.saveTempToFileService(asUrl, "conm", formId, pkValue, fileName, true, true);
            // The KDBizException thrown in the else branch is caught by the catch below, so it
            // ends as the "download failed" result instead of reaching the caller.
            if(!StringUtils.isEmpty(xdurl)) {
                List<Map<String, Object>> data = new ArrayList<>();
                Map<String, Object> map = new HashMap<>();
                map.put("name", fileName);
                map.put("url", xdurl);
                map.put("size", size);
                QFilter finterid = new QFilter("finterid", "=", pkValue);
                QFilter key =  new QFilter("fattachmentpanel", "=", "signattachment");
                // Default uid for a first signed file: "conm-sign-" followed by a new long id
                // drawn from the bos_attachment sequence.
                String uid = "conm-sign-" + DB.genLongId("bos_attachment");
                // Reuses the primary key of an existing attachment in this bill's signature panel
                // that contains "conm-sign", so repeated downloads carry the same uid instead of a
                // new one.
                DynamicObject[] load = BusinessDataServiceHelper.load("bos_attachment", "id", finterid.and(key).toArray());
                for (DynamicObject object : load) {
                    String ui = String.valueOf(object.getPkValue());
                    if (!StringUtils.isEmpty(ui) && ui.contains("conm-sign")) {
                        uid = ui;
                        break;
                    }
                }
                map.put("uid", uid);
                data.add(map);
                logger.info("附件上传服务器");
                // Attaches the single entry built above to the bill's "signattachment" panel, the
                // same panel uploadContract reads the source document from.
                AttachmentServiceHelper.upload(formId, pkValue, "signattachment",data);
                return ElecHttpResult.getOkMsg(ResManager.loadKDString("下载完成，请在签章附件中查看", "ElecSignHelper_21",
                        "occ-ocfcmm-business",new Object[0]));
            }else{
                throw new KDBizException(ResManager.loadKDString("文件上传附件服务器失败", "ElecSignHelper_20",
                        "occ-ocfcmm-business",new Object[0]));
            }
        } catch (Exception e){
            // Any exception from caching, storing or uploading is only logged; control falls
            // through to the "download failed" result below.
            logger.error("替换文件错误：" +e.getMessage());
        } finally{
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("输出流关闭异常："+e.getMessage());
                }
            }
        }
        return ElecHttpResult.getErrorMsg(ResManager.loadKDString("下载失败", "ElecSignHelper_22",
                "occ-ocfcmm-business",new Object[0]));
    }



    /**
     * Asks the service for the contract's current state, including where the signed file can be
     * downloaded. It is the only call sent as GET, so the signature goes in the query string
     * instead of the body.
     */
    private static ElecHttpResult getDownloadSignUrl(String kdAppId, String uuid, String contractNo) {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        ElecHttpResult result = null;
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid)
                || StringUtils.isEmpty(contractNo)) {
            logger.error("获取签章文件地址参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    " ;contractNo="+contractNo);
            return ElecHttpResult.getErrorMsg();
        }
        // The built URL already has a "?" query, which is why the sign is appended with "&".
        String url = getFinalUrl(DOWNLOAD_SIGN_URl, kdAppId, nonce);
        Map<String, Object> handSignData = new HashMap<>();
        handSignData.put("contractNo", contractNo);
        // The signed body holds only contractNo, wrapped with the nonce and version by getSign.
        String sign = ElecSignHelper.getSign(uuid, nonce, handSignData);
        if (sign == null) {
            logger.error("获取签章文件地址时，获取数字签名失败");
            return ElecHttpResult.getErrorMsg(ResManager.loadKDString("请求加密失败", "ElecSignHelper_23",
                    "occ-ocfcmm-business",new Object[0]));
        } else {
            try {
                //该接口为get请求,把签名接在url后面
                StringBuilder finalUrl = new StringBuilder(url).append("&sign=").append(sign);
                // A null reply becomes a "server not responding" error and any exception becomes
                // "download failed", so callers never see an exception from this method.
                result = HttpClientHelper.get(finalUrl.toString(),null);
                if (result == null) {
                    logger.error("getDownloadSignUrl：获取签章地址get返回数据为null");
                    result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                            "occ-ocfcmm-business",new Object[0]));
                }
            } catch (Exception e) {
                result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("下载失败", "ElecSignHelper_22",
                        "occ-ocfcmm-business",new Object[0]));
                logger.error("获取下载地址失败："+e.getMessage());
            }
        }
        return result;
    }

    /**
     * 合同撤销
     */
    public static ElecHttpResult revokeSign(String kdAppId, String uuid, String contractNo) {
        // Cancels a contract at the service; the nonce is shared by the signed body and the URL
        // built further down.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        if (StringUtils.isEmpty(kdAppId) || StringUtils.isEmpty(uuid) || StringUtils.isEmpty(contractNo)) {
            logger.error("合同撤销参数缺失 kdappid="+kdAppId+"; uuid="+(StringUtils.isEmpty(uuid) ? "" : "******") +
                    " ;contractNo="+contractNo);
            return ElecHttpResult.getErrorMsg();
        }
            Map<String, Object> handSignData = new HashMap<>();
            handSignData.put("contractNo", contractNo);
            // Here the signature is built before the URL, so a failed signature returns before
            // getFinalUrl can throw for an unsupported environment.
            String sign = ElecSignHelper.getSign(uuid, nonce, handSignData);
            if (sign == null) {
                logger.error("revokeSign：合同撤销时，获取数字签名失败");
                return ElecHttpResult.getErrorMsg(ResManager.loadKDString("请求加密失败", "ElecSignHelper_23",
                        "occ-ocfcmm-business",new Object[0]));
            }
        String url = getFinalUrl(REVOKE_SIGN, kdAppId, nonce);
        ElecHttpResult result = null;
            try {
                Map<String, String> map = new HashMap<>();
                map.put("sign", sign);
                String data = JSON.toJSONString(map);
                // Like the other POST calls, the reply is parsed into ElecHttpResult and the
                // service's code decides success.
                result = HttpClientHelper.postjson(url, null, data);
                if (result == null) {
                    logger.error("合同撤销postjson返回数据为null");
                    result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("服务器无响应", "ElecSignHelper_4",
                            "occ-ocfcmm-business",new Object[0]));
                }
            } catch (Exception e) {
                result = ElecHttpResult.getErrorMsg(ResManager.loadKDString("撤销失败", "ElecSignHelper_24",
                        "occ-ocfcmm-business",new Object[0]));
                logger.error(e.getMessage());
            }
        return result;
    }

    /**
     * Assembles an endpoint URL as base plus path plus a query of kdAppId, nonce and signType=AES;
     * for example prod, CREATE_CONTRACT_URl, "app1" and "abc" give PRO_URL +
     * "/api/contract/upload?kdAppId=app1&nonce=abc&signType=AES".
     */
    public static String getFinalUrl(String url, String kdAppId, String nonce) {
        // Read on every call, unlike the base URLs, so a changed env.type takes effect
        // immediately.
        String envType = System.getProperty("env.type");
        StringBuilder sb = new StringBuilder();
        if("prod".equalsIgnoreCase(envType)) {
            sb.append(PRO_URL).append(url);
        } else if("test".equalsIgnoreCase(envType) || "dev".equalsIgnoreCase(envType)) {
            sb.append(DEV_URL).append(url);
        } else {
            // Any other value, including an unset property, throws KDBizException; none of the
            // callers in this class catch it.
            throw new KDBizException(ResManager.loadKDString("操作失败，获取不到该操作对应当前环境的url,请联系管理员配置环境参数或升级MC"
                    , "ElecSignHelper_25", "occ-ocfcmm-business", new Object[0]));
        }
        // The values are appended without URL encoding, so they are sent exactly as given.
        sb.append("?kdAppId=").append(kdAppId)
                .append("&nonce=").append(nonce)
                .append("&signType=AES");
        return sb.toString();
    }

    /**
     * Builds the encrypted "sign" value sent by every call: data is wrapped as {"nonce",
     * "version": "1.0", "data"} and serialized to JSON before encryption.
     */
    public static String getSign(String uuid, String nonce, Object data) {
        // The nonce must be the same one placed in the URL by getFinalUrl, which is why each
        // caller draws it once and passes it to both.
        Map<String, Object> biz = new HashMap<>();
        biz.put("nonce", nonce);
        biz.put("version", "1.0");
        biz.put("data", data);
        // HttpClientHelper.encryptAES receives the party's uuid as its first argument together
        // with the JSON text; callers treat a null (and createContract also an empty) return as a
        // failed signature.
        return HttpClientHelper.encryptAES(uuid, JSON.toJSONString(biz));
    }
}
