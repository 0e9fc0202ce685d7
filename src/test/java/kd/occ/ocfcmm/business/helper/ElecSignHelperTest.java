/*
 * Tests ElecSignHelper and HttpClientHelper against a local HTTP e-sign server
 * (esign.ElecSignServer). The class starts the server once on a free port and points the helpers
 * at it through the elecsign.dev.url system property. Setup also sets env.type, the request
 * context path and the account, and saves Party A as an authenticated contract subject, Party B as
 * an authenticated company and Party C as an unauthenticated one. Most tests first call uploaded,
 * which attaches a sign file to a sales-contract bill and uploads it. They then drive one signing
 * step by contract number (hand-sign link, SMS, signed-file download or revoke) and check both the
 * success result and the error messages passed back from the server. The server and the saved rows
 * are shared by all tests, so each test uses its own bill pk (5001, 5011, 5021, …) to keep its
 * contracts apart.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import esign.ElecSignServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocfcmm.business.pojo.ElecHttpResult;

class ElecSignHelperTest {
    /**
     * The server learns APP and UUID as a kdAppId and its key, and the same pair is saved on Party
     * A's contract subject. Signs made with UUID therefore decrypt on the server only when the
     * call carries kdAppId APP.
     */
    private static final String APP = "app-a";
    private static final String UUID = "uuid-of-party-a";
    private static final String FORM = "ocfcmm_salcontract";
    /**
     * Shared by every test; started in startESignStandIn and stopped in stopESignStandIn.
     */
    private static ElecSignServer server;

    @BeforeAll
    static void startESignStandIn() throws IOException {
        // Port 0 lets the system pick a free port, and getBaseUrl holds that real port plus
        // /contractDev. Publishing it as elecsign.dev.url is how getFinalUrl builds its URLs
        // against this server, as aesSigningAndRequestUrl asserts.
        server = ElecSignServer.start(0, "/contractDev", Collections.singletonMap(APP, UUID));
        System.setProperty("elecsign.dev.url", server.getBaseUrl());
        // getFinalUrl throws KDBizException when env.type is empty (asserted in
        // aesSigningAndRequestUrl), so the property must be set before any helper call.
        System.setProperty("env.type", "test");
        RequestContext.get().setClientFullContextPath("http://127.0.0.1/ierp");
        RequestContext.get().setAccountId("acct1");
        // Party A is an authenticated contract subject; Party B a signing subject.
        BusinessDataServiceHelper.save(
                row("contractsubject", 1L, "companyid", "A-1", "kdappid", APP, "uuid", UUID,
                        "fiorg", row("bos_org", 2L, "ffirmname", "Party A"),
                        "isauthed", true, "resultcode", "1", "enable", true, "status", "C"),
                row("companyauth", 3L, "companyid", "B-1", "kdappid", "app-b",
                        "bizpartner", row("bd_bizpartner", 4L, "name", "Party B"),
                        "isauthed", true, "resultcode", "1", "enable", true, "status", "C"),
                row("companyauth", 5L, "companyid", "C-1", "kdappid", "app-c",
                        "bizpartner", row("bd_bizpartner", 6L, "name", "Party C"),
                        "isauthed", false, "resultcode", "1", "enable", true, "status", "C"));
    }

    @AfterAll
    static void stopESignStandIn() {
        server.stop();
    }

    /**
     * First stores the content in the attachment file service under FORM/pk/name. It then
     * registers the returned URL as an attachment of bill pk in the signattachment panel. Calling
     * it twice for one pk leaves two sign files, which uploadContract refuses.
     */
    private static void signAttachment(String pk, String uid, String name, String content) {
        String url = FileServiceFactory.getAttachmentFileService().upload(FORM + "/" + pk + "/" + name,
                new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> file = new HashMap<>();
        file.put("uid", uid);
        file.put("name", name);
        file.put("url", url);
        AttachmentServiceHelper.upload(FORM, pk, "signattachment", Collections.singletonList(file));
    }

    /**
     * For pk 5031 this attaches HT-5031.doc holding the bytes "contract 5031", uploads it as
     * contract HT-5031 between Party A and Party B, asserts code "0" and returns HT-5031.
     */
    private static String uploaded(String pk) {
        signAttachment(pk, "file-" + pk, "HT-" + pk + ".doc", "contract " + pk);
        assertEquals("0", ElecSignHelper.uploadContract("Party A", "Party B", "HT-" + pk, pk).getCode());
        return "HT-" + pk;
    }

    @Test
    void aesSigningAndRequestUrl() {
        // Round trip keyed by UUID, with non-ASCII text and the Base64 characters + / = to catch
        // encoding loss.
        String encrypted = HttpClientHelper.encryptAES(UUID, "合同 data+/=");
        assertEquals("合同 data+/=", HttpClientHelper.decryptAES(UUID, encrypted));
        // Text that is not cipher text decrypts to null instead of throwing.
        assertNull(HttpClientHelper.decryptAES(UUID, "not-a-cipher-text"));
        // getSign encrypts a JSON object of nonce, version "1.0" and the data map with the uuid.
        // Decrypting it here and reading it back checks that layout.
        JSONObject biz = JSON.parseObject(HttpClientHelper.decryptAES(UUID,
                ElecSignHelper.getSign(UUID, "n1", Collections.singletonMap("contractNo", "HT-1"))));
        assertEquals("n1", biz.getString("nonce"));
        assertEquals("1.0", biz.getString("version"));
        assertEquals("HT-1", biz.getJSONObject("data").getString("contractNo"));
        // The final URL is the base URL, then the path, then the query kdAppId, nonce and
        // signType=AES, in that order.
        assertEquals(server.getBaseUrl() + "/api/contract/sms?kdAppId=" + APP + "&nonce=n1&signType=AES",
                ElecSignHelper.getFinalUrl("/api/contract/sms", APP, "n1"));
        // env.type is a JVM-wide property. The finally block restores "test", because leaving it
        // empty would make getFinalUrl throw in every later test.
        System.setProperty("env.type", "");
        try {
            assertThrows(KDBizException.class, () -> ElecSignHelper.getFinalUrl("/api/contract/sms", APP, "n1"));
        } finally {
            System.setProperty("env.type", "test");
        }
    }

    @Test
    void credentialsOfTheSigningParties() {
        // With "parta", the first name is the one signing. Party A resolves to its contract
        // subject, so userid is its company id A-1 and kdappid and uuid come from the same row.
        Map<String, String> partA = ElecSignHelper.getSignParam("Party A", "Party B", "parta");
        assertEquals("1", partA.get("success"));
        assertEquals("A-1", partA.get("userid"));
        assertEquals(APP, partA.get("kdappid"));
        assertEquals(UUID, partA.get("uuid"));
        // Party B signs with the contract subject's credentials, whichever side that subject is on.
        Map<String, String> partB = ElecSignHelper.getSignParam("Party B", "Party A", "parta");
        // userid is Party B's own company id, while kdappid and uuid stay those of Party A's
        // contract subject.
        assertEquals("B-1", partB.get("userid"));
        assertEquals(APP, partB.get("kdappid"));
        assertEquals(UUID, partB.get("uuid"));
        // The third argument picks the side: with "partb", the second name (Party B) gives userid
        // B-1.
        assertEquals("B-1", ElecSignHelper.getSignParam("Party A", "Party B", "partb").get("userid"));
        // Equal names are refused with this message, and an empty name (next line) gives success
        // "0".
        assertEquals("甲乙双方名称不能为空或相同", ElecSignHelper.getSignParam("Party A", "Party A", "parta").get("msg"));
        assertEquals("0", ElecSignHelper.getSignParam("", "Party B", "parta").get("success"));
        // Party C is not authenticated.
        Map<String, String> unauthenticated = ElecSignHelper.getSignParam("Party A", "Party C", "parta");
        assertEquals("0", unauthenticated.get("success"));
        // Party C's company row has isauthed false, so the lookup fails even though the row
        // exists.
        assertTrue(unauthenticated.get("msg").startsWith("签约双方必须是在系统中唯一认证的"));
    }

    @Test
    void uploadABillsContractFile() {
        String contractNo = uploaded("5001");
        // The server keys contracts by kdAppId/contractNo, here APP/HT-5001. The hand-sign data it
        // recorded names only Party A's company id A-1 as user.
        JSONObject handSign = server.getHandSign(APP, contractNo);
        assertEquals(Collections.singletonList("A-1"), handSign.getJSONArray("userIds").toJavaList(String.class));
        assertEquals("http://127.0.0.1/ierp/kapi/app/ocfcmm/occNotifySignResult?accountId=acct1&", handSign.getString("notifyUrl"));
        // Bill 5002 has no sign attachment, so no upload is made.
        assertEquals("请先维护签章文件", ElecSignHelper.uploadContract("Party A", "Party B", "HT-5002", "5002").getMsg());
        signAttachment("5003", "file-5003a", "a.doc", "a");
        signAttachment("5003", "file-5003b", "b.doc", "b");
        // Two sign attachments on bill 5003 make the file to sign ambiguous, so the upload is
        // refused.
        assertEquals("发现签章附件中有多个待签章文档，请确保唯一", ElecSignHelper.uploadContract("Party A", "Party B", "HT-5003", "5003").getMsg());
        signAttachment("5004", "file-5004", "c.doc", "c");
        ElecHttpResult unknownParty = ElecSignHelper.uploadContract("Party A", "Party D", "HT-5004", "5004");
        // A party with no saved subject or company gives code 1050 as a result rather than an
        // exception. 1050 is also the code the HTTP helpers give when the service cannot be
        // reached.
        assertEquals("1050", unknownParty.getCode());
    }

    @Test
    void handSignLinkOfAParty() {
        String contractNo = uploaded("5011");
        // "partb" asks for Party B's link. The link is read from the result's data as handSignUrl
        // and points at this server.
        ElecHttpResult link = ElecSignHelper.getSignUrl("Party A", "Party B", contractNo, "partb");
        assertEquals("0", link.getCode());
        assertTrue(((JSONObject) link.getData()).getString("handSignUrl").startsWith(server.getBaseUrl()));
        // The contract number was never uploaded, and the server's message comes back unchanged.
        assertEquals("unknown contract", ElecSignHelper.getSignUrl("Party A", "Party B", "HT-none", "partb").getMsg());
        // An empty user-id list is refused with a missing-parameter message. A null list, as in
        // the next two lines, is sent on and the server's answer is returned.
        assertEquals("操作失败，参数缺失", ElecSignHelper.getHandSignUrl(APP, UUID, contractNo, Collections.emptyList()).getMsg());
        // A uuid other than the one registered for APP yields a sign the server cannot decrypt.
        assertEquals("bad sign", ElecSignHelper.getHandSignUrl(APP, "another-uuid", contractNo, null).getMsg());
        // app-x is not registered with the server, so the server rejects the kdAppId before
        // checking the sign.
        assertEquals("unknown kdAppId", ElecSignHelper.getHandSignUrl("app-x", UUID, contractNo, null).getMsg());
    }

    @Test
    void signingLinkBySms() {
        String contractNo = uploaded("5021");
        ElecHttpResult sent = ElecSignHelper.sendMessage("Party A", "Party B", contractNo, "partb");
        assertEquals("0", sent.getCode());
        assertEquals("已成功发送签约短信", sent.getMsg());
        // The server's list keeps every SMS sent since it started, so the last entry is the one
        // for this call.
        List<JSONObject> sms = server.getSmsSent();
        assertEquals("B-1", sms.get(sms.size() - 1).getString("userId"));
        // The link in the message carries this test's pk 5021.
        assertTrue(sms.get(sms.size() - 1).getString("url").contains("5021"));
        assertEquals("unknown contract", ElecSignHelper.sendMessage("Party A", "Party B", "HT-none", "partb").getMsg());
        // A null Party B is treated like an empty name.
        assertEquals("甲乙双方名称不能为空或相同", ElecSignHelper.sendMessage("Party A", null, contractNo, "partb").getMsg());
    }

    @Test
    void signedFileDownloadedIntoTheSignAttachments() throws IOException {
        String contractNo = uploaded("5031");
        // Downloading twice checks that a repeat download does not add a second signed copy.
        for (int time = 0; time < 2; time++) {
            ElecHttpResult result = ElecSignHelper.downloadSignFile(APP, UUID, FORM, "5031", contractNo, "HT-5031 signed");
            assertEquals("0", result.getCode());
        }
        // Loads every attachment of bill 5031 in the signattachment panel: the uploaded sign file
        // and the downloaded signed file.
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "fattachmentname,ffileid",
                new QFilter("finterid", "=", "5031").and(new QFilter("fattachmentpanel", "=", "signattachment")).toArray());
        // Downloaded twice, the signed file replaces its earlier copy.
        assertEquals(Arrays.asList("HT-5031.doc", "HT-5031 signed.pdf"),
                Arrays.stream(attachments).map(attachment -> attachment.getString("fattachmentname")).collect(Collectors.toList()));
        // The second attachment is the signed file. The server serves the uploaded bytes
        // unchanged, so its content is still "contract 5031".
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(attachments[1].getString("ffileid"))) {
            assertArrayEquals("contract 5031".getBytes(StandardCharsets.UTF_8), readAll(in));
        }
        assertEquals("unknown contract", ElecSignHelper.downloadSignFile(APP, UUID, FORM, "5032", "HT-none", null).getMsg());
        // An empty bill pk gives code 1050.
        assertEquals("1050", ElecSignHelper.downloadSignFile(APP, UUID, FORM, "", contractNo, null).getCode());
    }

    /**
     * Reads once, up to 4096 bytes. At end of stream read returns -1, and Math.max turns that into
     * an empty array.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        int length = in.read(buffer);
        return Arrays.copyOf(buffer, Math.max(length, 0));
    }

    @Test
    void revokeAContract() {
        String contractNo = uploaded("5041");
        assertEquals("0", ElecSignHelper.revokeSign(APP, UUID, contractNo).getCode());
        // After revoking, the server answers calls on that contract with "contract revoked".
        assertEquals("contract revoked", ElecSignHelper.getSignUrl("Party A", "Party B", contractNo, "parta").getMsg());
        assertNotEquals("0", ElecSignHelper.revokeSign(APP, UUID, "HT-none").getCode());
        // A null uuid gives code 1050.
        assertEquals("1050", ElecSignHelper.revokeSign(APP, null, contractNo).getCode());
    }

    @Test
    void unreachableServiceGivesAnErrorResult() {
        // The test expects nothing to listen on port 1. post and get then return a result with
        // code 1050 instead of throwing.
        assertEquals("1050", HttpClientHelper.postjson("http://127.0.0.1:1/api", null, "{}").getCode());
        assertEquals("1050", HttpClientHelper.get("http://127.0.0.1:1/api", null).getCode());
        // The server answers 404 for an unknown contract, and getInputStreamByWebUrl returns null
        // for it.
        assertNull(HttpClientHelper.getInputStreamByWebUrl(server.getBaseUrl() + "/download/app-a/HT-none"));
    }
}
