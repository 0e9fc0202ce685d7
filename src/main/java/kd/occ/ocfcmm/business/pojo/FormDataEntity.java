/*
 * Holds one named form field for an interface request, either as text or as an input stream with
 * its file name. The constructor used decides which value is set, and the other value stays null.
 */
package kd.occ.ocfcmm.business.pojo;

import java.io.InputStream;

/**
 * 接口表单数据
 */
public class FormDataEntity {

    private String attribute;
    private String valueString;
    private InputStream valueInputStream;
    private String fileName;


    public FormDataEntity(String attribute,String value){
        this.attribute=attribute;
        this.valueString=value;
    }

    /**
     * Only the stream reference is kept; it is neither read nor closed here.
     */
    public FormDataEntity(String attribute,InputStream value,String fileName){
        this.attribute=attribute;
        this.valueInputStream=value;
        this.fileName=fileName;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getValueString() {
        return valueString;
    }

    public InputStream getValueInputStream() {
        return valueInputStream;
    }

    public String getFileName() {
        return fileName;
    }
}
