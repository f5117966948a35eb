package com.obbevia.agent.services;

import com.obbevia.api.data.LicenseData;

public interface LicenseService {

    /**
     * The implementation throws FatalException rather than returning null when the license cannot
     * be fetched.
     */
    LicenseData getLicenseData();

    /**
     * If the current LicenseData is not for an account type that's greater than OPEN, this
     * method will throw a LicenseException. Client code should surface that message to the
     * user as-is so they know what type of account we expected and what they actually have
      */
    void mustBePro() throws LicenseException;

}
