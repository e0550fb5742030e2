/*
 * Identifies the content behind a data source by a numeric id and a type string. Two shared
 * constants, UNDEFINED and AD, both report id -1 and differ only in their type.
 */
package com.calvezo.player.source;

public interface DataSourceIdentity {
    int getContentId();
    String getContentType();

    DataSourceIdentity UNDEFINED = new DataSourceIdentity() {
        @Override
        public int getContentId() {
            return -1;
        }

        @Override
        public String getContentType() {
            return "UNDEFINED";
        }
    };

    DataSourceIdentity AD = new DataSourceIdentity() {
        @Override
        public int getContentId() {
            return -1;
        }

        @Override
        public String getContentType() {
            return "AD";
        }
    };
}
