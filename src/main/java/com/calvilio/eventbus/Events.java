/*
 * Immutable payload classes that are posted on an event bus and received by subscribers. Each
 * nested class takes its values in the constructor, keeps them in private fields and exposes them
 * through getters, with no setters. The history fragment reads HistoryServiceEvent to update
 * paging state and reacts to HistoryWalletTypeEvent by rebuilding its list.
 */
package com.calvilio.eventbus;

public class Events {



    /**
     * Holds the five strings given to the constructor unchanged; the getters use camelCase names
     * for the snake_case fields.
     */
    public static class CheckVersionServiceEvent{

        private String message;
        private String status;
        private String minimum_version;
        private String build_version;
        private String application_url;

        public CheckVersionServiceEvent(String message, String status, String minimum_version, String build_version, String application_url) {
            this.message = message;
            this.status=status;
            this.minimum_version=minimum_version;
            this.build_version=build_version;
            this.application_url=application_url;
        }

        public String getMessage() {
            return message;
        }

        public String getStatus() {
            return status;
        }

        public String getMinimumVersion() {
            return minimum_version;
        }

        public String getBuildVersion() {
            return build_version;
        }

        public String getApplicationUrl() {
            return application_url;
        }
    }

    public static class GetUserWalletServiceEvent{

        private String message;

        public GetUserWalletServiceEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }



    /**
     * The history fragment copies the message into the activity's page status, where "finished"
     * stops bottom paging. It stores the count as the last loaded page, so the next bottom pull
     * asks for count + 1.
     */
    public static class HistoryServiceEvent{

        private String message;
        private int historyPageCount;

        public HistoryServiceEvent(String message,int historyPageCount) {
            this.message = message;
            this.historyPageCount=historyPageCount;
        }

        public String getMessage() {
            return message;
        }

        public int getHistoryPageCount() {
            return historyPageCount;
        }
    }

    /**
     * The fragment's subscriber ignores both fields and rebuilds its list, taking the wallet
     * filter from the activity title instead.
     */
    public static class HistoryWalletTypeEvent{

        private String message;
        /**
         * The default of 0 never survives, because the constructor always assigns the field.
         */
        private int walletType=0;

        public HistoryWalletTypeEvent(String message,int walletType) {
            this.message=message;
            this.walletType = walletType;
        }

        public String getMessage() {
            return message;
        }

        public int getWalletType() {
            return walletType;
        }
    }




    public static class MallListingServiceEvent{

        private String message;
        private int mallListingPageCount;

        public MallListingServiceEvent(String message,int mallListingPageCount) {
            this.message = message;
            this.mallListingPageCount=mallListingPageCount;
        }

        public String getMessage() {
            return message;
        }

        public int getMallListingPageCount() {
            return mallListingPageCount;
        }
    }

}
