package kd.occ.ocfcmm.business.helper;

/**
 * @ClassName TemplateHelper
 * @Description 模板管理工具类
 *
 */
public class TemplateHelper {


    /**
     * 获取类型的模板文件的后缀
     */
    public static String getDocFileSuffix() {
        // The suffix includes the leading dot, so "contract" plus the suffix gives "contract.doc".
        return ".doc";
    }
}
