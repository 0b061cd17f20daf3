/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.security.UnauthorizedException;

import javax.servlet.http.HttpServletResponse;

/**
 * A class named in cd_ambient_conf.xml (Security/RequestValidator/@Class), created once with its
 * public no-arg constructor. When {@link #validate(ClaimStore)} throws, the filter lets the validator
 * write the answer and does not serve the request.
 */
public interface RequestValidator {

    void validate(ClaimStore claimStore) throws UnauthorizedException;

    void handleUnauthorizedRequest(HttpServletResponse response);
}
