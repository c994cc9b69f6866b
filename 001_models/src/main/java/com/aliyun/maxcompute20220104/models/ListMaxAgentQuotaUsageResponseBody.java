/*
 * Maps the JSON body of ListMaxAgentQuotaUsage onto fields by their NameInMap keys, with the list
 * under data turned into nested ListMaxAgentQuotaUsageResponseBodyData rows. The top-level build
 * and the nested build each fill a fresh instance from a map through TeaModel.build. Every setter
 * returns its instance, so a body can be put together by chained calls. No method computes or
 * checks anything; values are held exactly as mapped or set.
 */
package com.aliyun.maxcompute20220104.models;

import com.aliyun.tea.NameInMap;
import com.aliyun.tea.TeaModel;

/**
 * Response model of ListMaxAgentQuotaUsage: one row per quota spec under data, next to the body's
 * own errorCode, errorMsg and requestId. Credits are Doubles, so an absent value reads as null.
 */
public class ListMaxAgentQuotaUsageResponseBody extends TeaModel {
    /**
     * Kept in the order of the answer; the class never sorts, merges or deduplicates rows, so two
     * rows with the same spec code both stay.
     */
    @NameInMap("data")
    public java.util.List<ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData> data;

    /**
     * The body's own error fields sit beside data, and neither this class nor the client reads
     * them, so telling a failed answer from an empty list is left to the caller.
     */
    @NameInMap("errorCode")
    public String errorCode;

    @NameInMap("errorMsg")
    public String errorMsg;

    @NameInMap("requestId")
    public String requestId;

    public static ListMaxAgentQuotaUsageResponseBody build(java.util.Map<String, ?> map) throws Exception {
        ListMaxAgentQuotaUsageResponseBody self = new ListMaxAgentQuotaUsageResponseBody();
        return TeaModel.build(map, self);
    }

    public ListMaxAgentQuotaUsageResponseBody setData(java.util.List<ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData> data) {
        this.data = data;
        return this;
    }
    public java.util.List<ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData> getData() {
        return this.data;
    }

    public ListMaxAgentQuotaUsageResponseBody setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }
    public String getErrorCode() {
        return this.errorCode;
    }

    public ListMaxAgentQuotaUsageResponseBody setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }
    public String getErrorMsg() {
        return this.errorMsg;
    }

    public ListMaxAgentQuotaUsageResponseBody setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }
    public String getRequestId() {
        return this.requestId;
    }

    /**
     * One quota spec's credit figures, held as sent.
     */
    public static class ListMaxAgentQuotaUsageResponseBodyData extends TeaModel {
        @NameInMap("odpsSpecCode")
        public String odpsSpecCode;

        /**
         * Stored as sent, not derived: nothing here checks that remaining equals total minus used,
         * so with total 100 and used 30 a row may still hold any remaining value.
         */
        @NameInMap("remainingCredits")
        public Double remainingCredits;

        @NameInMap("totalCredits")
        public Double totalCredits;

        @NameInMap("usedCredits")
        public Double usedCredits;

        /**
         * Builds one row from one map of the data list.
         */
        public static ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData build(java.util.Map<String, ?> map) throws Exception {
            ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData self = new ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData();
            return TeaModel.build(map, self);
        }

        public ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData setOdpsSpecCode(String odpsSpecCode) {
            this.odpsSpecCode = odpsSpecCode;
            return this;
        }
        public String getOdpsSpecCode() {
            return this.odpsSpecCode;
        }

        public ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData setRemainingCredits(Double remainingCredits) {
            this.remainingCredits = remainingCredits;
            return this;
        }
        public Double getRemainingCredits() {
            return this.remainingCredits;
        }

        public ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData setTotalCredits(Double totalCredits) {
            this.totalCredits = totalCredits;
            return this;
        }
        public Double getTotalCredits() {
            return this.totalCredits;
        }

        public ListMaxAgentQuotaUsageResponseBody.ListMaxAgentQuotaUsageResponseBodyData setUsedCredits(Double usedCredits) {
            this.usedCredits = usedCredits;
            return this;
        }
        public Double getUsedCredits() {
            return this.usedCredits;
        }

    }

}
