/*
 * Holds a uuid and a list of DiagnoseContent entries; getContent builds a default list on first
 * access when none was set.
 */
package cn.drateria.edao.doctor.model;

import java.util.ArrayList;
import java.util.List;

public class DiagnoseTimeModel {
    private String uuid;
    private List<DiagnoseContent> content;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * When content is null, this creates and stores seven entries, each with three false flags, so
     * later calls return that same list; a list passed to setContent, even an empty one, is
     * returned as it is.
     */
    public List<DiagnoseContent> getContent() {
        if (content == null) {
            content = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                DiagnoseContent diagnoseContent = new DiagnoseContent(false, false, false);
                content.add(diagnoseContent);
            }
        }
        return content;
    }

    public void setContent(List<DiagnoseContent> content) {
        this.content = content;
    }
}
