/*
 * Holds the reply to a timed task trigger: a nested data object describing the triggered run, plus
 * an error code, an error message, an HTTP code and a request id. build fills the outer object
 * from a response map with TeaModel.build, and the nested class has its own build for the data
 * entry. Setters return their object so values can be chained, and none of them validates its
 * input.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class TriggerTimeTaskResponseBody extends TeaModel {
    /**
     * Typed as the nested data class, so reading run details means calling getData first and then
     * the nested getters. The object is null until it is set or built, so check it first.
     */
    @NameInMap("data")
    public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData data;

    @NameInMap("errorCode")
    public String errorCode;

    @NameInMap("errorMsg")
    public String errorMsg;

    /**
     * A boxed Integer, so an unset code is null, and unboxing it into an int throws
     * NullPointerException.
     */
    @NameInMap("httpCode")
    public Integer httpCode;

    @NameInMap("requestId")
    public String requestId;

    public static TriggerTimeTaskResponseBody build(java.util.Map<String, ?> map) throws Exception {
        TriggerTimeTaskResponseBody self = new TriggerTimeTaskResponseBody();
        return TeaModel.build(map, self);
    }

    public TriggerTimeTaskResponseBody setData(TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData data) {
        this.data = data;
        return this;
    }
    public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData getData() {
        return this.data;
    }

    public TriggerTimeTaskResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public TriggerTimeTaskResponseBody setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
    public String getErrorMsg() {
        return this.errorMsg;
    }

    public TriggerTimeTaskResponseBody setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }
    public Integer getHttpCode() {
        return this.httpCode;
    }

    public TriggerTimeTaskResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * Describes one triggered run. Every field is a boxed Boolean or a String and starts out null,
     * so any of them may be missing when read.
     */
    public static class TriggerTimeTaskResponseBodyData extends TeaModel {
        /**
         * A Boolean object rather than a primitive, so a plain if (getAccepted()) throws
         * NullPointerException when the value is unset. Comparing with Boolean.TRUE avoids that.
         */
        @NameInMap("accepted")
        public Boolean accepted;

        @NameInMap("conversationId")
        public String conversationId;

        /**
         * executionId and conversationId are independent strings, and nothing here links them to
         * each other or checks them against taskId.
         */
        @NameInMap("executionId")
        public String executionId;

        /**
         * Status is free text, not an enum, so code that branches on it must compare strings and
         * handle values it does not recognise.
         */
        @NameInMap("status")
        public String status;

        /**
         * Held as a plain String that this class never parses or inspects.
         */
        @NameInMap("taskContentSnapshot")
        public String taskContentSnapshot;

        /**
         * Uses the same key, taskId, as TriggerTimeTaskRequest, so a caller can match the task in
         * the reply with the task in the request.
         */
        @NameInMap("taskId")
        public String taskId;

        /**
         * Builds only the data object from its own map, through TeaModel.build like the outer
         * class.
         */
        public static TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData build(java.util.Map<String, ?> map) throws Exception {
            TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData self = new TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData();
            return TeaModel.build(map, self);
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setAccepted(Boolean accepted) {
            this.accepted = accepted;
            return this;
        }
        public Boolean getAccepted() {
            return this.accepted;
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setConversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }
        public String getConversationId() {
            return this.conversationId;
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setExecutionId(String executionId) {
            this.executionId = executionId;
            return this;
        }
        public String getExecutionId() {
            return this.executionId;
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setStatus(String status) {
            this.status = status;
            return this;
        }
        public String getStatus() {
            return this.status;
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setTaskContentSnapshot(String taskContentSnapshot) {
            this.taskContentSnapshot = taskContentSnapshot;
            return this;
        }
        public String getTaskContentSnapshot() {
            return this.taskContentSnapshot;
        }

        public TriggerTimeTaskResponseBody.TriggerTimeTaskResponseBodyData setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }
        public String getTaskId() {
            return this.taskId;
        }

    }

}
