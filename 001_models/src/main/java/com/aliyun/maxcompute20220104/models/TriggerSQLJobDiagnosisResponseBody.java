/*
 * Holds the reply to a SQL job diagnosis trigger: a nested data object plus an error code, an
 * error message, an HTTP code and a request id. build turns a response map into this object
 * through TeaModel.build. The nested class has its own build for the data entry. Getters and
 * chained setters only read and replace fields and check nothing.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

public class TriggerSQLJobDiagnosisResponseBody extends TeaModel {
    /**
     * Typed as the nested class below, so the value it carries is only the jobInsightId. It is
     * null until it is set or built, so check it before calling getJobInsightId.
     */
    @NameInMap("data")
    public TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData data;

    @NameInMap("errorCode")
    public String errorCode;

    @NameInMap("errorMsg")
    public String errorMsg;

    /**
     * A boxed Integer, so a code that was never set stays null instead of reading as 0. Unboxing
     * it into an int without a null check throws NullPointerException.
     */
    @NameInMap("httpCode")
    public Integer httpCode;

    @NameInMap("requestId")
    public String requestId;

    public static TriggerSQLJobDiagnosisResponseBody build(java.util.Map<String, ?> map) throws Exception {
        TriggerSQLJobDiagnosisResponseBody self = new TriggerSQLJobDiagnosisResponseBody();
        return TeaModel.build(map, self);
    }

    public TriggerSQLJobDiagnosisResponseBody setData(TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData data) {
        this.data = data;
        return this;
    }
    public TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData getData() {
        return this.data;
    }

    public TriggerSQLJobDiagnosisResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public TriggerSQLJobDiagnosisResponseBody setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
    public String getErrorMsg() {
        return this.errorMsg;
    }

    public TriggerSQLJobDiagnosisResponseBody setHttpCode(Integer httpCode) {
        this.httpCode = httpCode;
        return this;
    }
    public Integer getHttpCode() {
        return this.httpCode;
    }

    public TriggerSQLJobDiagnosisResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * Models the "data" entry, whose single field is the job insight id. It extends TeaModel, so
     * it can be built from its own map independently of the outer body.
     */
    public static class TriggerSQLJobDiagnosisResponseBodyData extends TeaModel {
        @NameInMap("jobInsightId")
        public String jobInsightId;

        public static TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData build(java.util.Map<String, ?> map) throws Exception {
            TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData self = new TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData();
            return TeaModel.build(map, self);
        }

        /**
         * Returns the same object, so it can be passed straight to setData in one chained
         * expression.
         */
        public TriggerSQLJobDiagnosisResponseBody.TriggerSQLJobDiagnosisResponseBodyData setJobInsightId(String jobInsightId) {
            this.jobInsightId = jobInsightId;
            return this;
        }
        public String getJobInsightId() {
            return this.jobInsightId;
        }

    }

}
