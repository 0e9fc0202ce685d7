/*
 * Builds an ordered map from field key to display title for the fields of a main entity that show
 * on its form. It finds the form's runtime metadata from the id stored under the entity's name,
 * then walks the form items in order. It keeps only field controls whose key is among the entity's
 * fields, that are not hidden, and whose visible setting is non-blank. A null entity, or one with
 * no fields, yields an empty map.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

/**
 * 获取单据界面的字段集合，按照<字段number，字段标题>封装MAP集合
 */
public class MetaDataParseHelper {
    /**
     * 获取单据界面的字段集合，按照<字段number，字段标题>封装MAP集合
     *
     * @param mainEntity 单据主实体
     * @return 字段number与字段标题的映射
     */
    public static Map<String, String> getHeadVisField(MainEntityType mainEntity) {
        // A LinkedHashMap keeps entries in the order the form lists its items, so callers get
        // fields in layout order.
        Map<String, String> headFields = new LinkedHashMap<>();
        if (mainEntity == null) {
            return headFields;
        }

        Map<String, IDataEntityProperty> fields = mainEntity.getFields();
        if (fields == null || fields.size() == 0) {
            return headFields;
        }

        // The metadata id found for the entity name under the Entity category is used to read the
        // runtime metadata under the Form category.
        String id = MetadataDao.getIdByNumber(mainEntity.getName(), MetaCategory.Entity);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        Consumer<FieldAp> consumer = (fieldAp -> {
            // If two items share a key, the later title replaces the earlier one.
            headFields.put(fieldAp.getKey(), fieldAp.getName().toString());
        });
        // Every condition below must hold. For example, a visible field control whose key is
        // absent from getFields() is skipped.
        for (ControlAp<?> ctlAp : formMeta.getItems()) {
            if (ctlAp instanceof FieldAp) {
                if (fields.containsKey(ctlAp.getKey())) { //单据必须包含的
                    // A blank visible value excludes an item just as the hidden flag does.
                    if (!ctlAp.isHidden() && !StringUtils.isBlank(ctlAp.getVisible())) { //不能隐藏&&可视必须
                        consumer.accept((FieldAp) ctlAp);
                    }
                }
            }
        }
        return headFields;
    }
}
