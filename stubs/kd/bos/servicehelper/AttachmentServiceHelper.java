/*
 * Stand-in of the kd.bos host platform, not the host itself: attachments are files in the
 * attachment file service and "bos_attachment" rows in BusinessDataServiceHelper's store.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {

    /**
     * Copies a temporary file to the bill's folder and answers its path. The two flags change
     * nothing here.
     */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name,
                                               boolean isAttachment, boolean deleteTemp) throws IOException {
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(tempUrl)) {
            return service.upload(appId + "/" + formId + "/" + pkId + "/" + name, in);
        }
    }

    /**
     * Writes a row for each attachment (name, url, uid) on the bill's panel; the uid is the row's
     * key, so an attachment with the uid of a stored one replaces it.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            String name = (String) attachment.get("name");
            DynamicObject row = new DynamicObject("bos_attachment");
            row.set("id", attachment.get("uid"));
            row.set("finterid", pkId);
            row.set("fattachmentpanel", attachKey);
            row.set("ffileid", attachment.get("url"));
            row.set("fattachmentname", name);
            row.set("fextname", name.substring(name.lastIndexOf('.') + 1));
            BusinessDataServiceHelper.save(row);
        }
    }
}
