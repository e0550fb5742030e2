/*
 * Runs the API service with the rest adapter setup from DefaultRestAdapterFactory.
 */
package com.calvezo.app.api.service;

import com.calvezo.app.api.adapter.DefaultRestAdapterFactory;

public class DefaultApiService extends AbstractApiService {

    public DefaultApiService() {
        super(new DefaultRestAdapterFactory());
    }
}
