/*
 * Wraps the single taskId string of a request to trigger a timed task, sent under the key taskId;
 * build fills it from a map and setTaskId returns the object for chaining.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class TriggerTimeTaskRequest extends TeaModel {
    @NameInMap("taskId")
    public String taskId;

    public static TriggerTimeTaskRequest build(java.util.Map<String, ?> map) throws Exception {
        TriggerTimeTaskRequest self = new TriggerTimeTaskRequest();
        return TeaModel.build(map, self);
    }

    public TriggerTimeTaskRequest setTaskId(String taskId) {
        this.taskId = taskId;
        return this;
    }
    public String getTaskId() {
        return this.taskId;
    }

}
