/* Stand-in for the maker's ambient data library: only the members this project calls. */
package com.telmerex.ambientdata.web;

import com.telmerex.ambientdata.AmbientDataConfig;
import com.telmerex.ambientdata.AmbientDataContext;
import com.telmerex.ambientdata.AmbientDataException;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.claimstore.ClaimType;
import com.telmerex.ambientdata.processing.ClaimProcessor;
import com.telmerex.security.UnauthorizedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ambient data framework's request filter. Per request it fills a {@link ClaimStore} with the
 * {@link WebClaims}, binds it to {@link WebContext}, runs the request validators and then the claim
 * processors named in cd_ambient_conf.xml, serves the request, calls onRequestEnd and unbinds the store.
 */
public class AmbientDataServletFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AmbientDataServletFilter.class);

    private static final String SESSION_STARTED_ATTRIBUTE = AmbientDataServletFilter.class.getName() + ".sessionStarted";

    private final List<ClaimProcessor> claimProcessors = new ArrayList<ClaimProcessor>();
    private final List<RequestValidator> requestValidators = new ArrayList<RequestValidator>();

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        AmbientDataConfig config = AmbientDataContext.getAmbientDataConfig();
        if (config == null) {
            throw new ServletException("Ambient data configuration " + AmbientDataConfig.CONFIGURATION_FILE + " could not be read");
        }
        for (String className : config.getClaimProcessorClassNames()) {
            claimProcessors.add(newInstance(className, ClaimProcessor.class));
        }
        for (String className : config.getRequestValidatorClassNames()) {
            requestValidators.add(newInstance(className, RequestValidator.class));
        }
        LOG.info("Ambient data filter started with claim processors {}, request validators {}",
                config.getClaimProcessorClassNames(), config.getRequestValidatorClassNames());
    }

    private static <T> T newInstance(String className, Class<T> type) throws ServletException {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = AmbientDataServletFilter.class.getClassLoader();
            }
            Class<?> cl = Class.forName(className, true, loader);
            if (!type.isAssignableFrom(cl)) {
                throw new ServletException(className + " is not a " + type.getName());
            }
            return type.cast(cl.getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            LOG.error("Could not create " + className, cause);
            throw new ServletException("Could not create " + className + ": " + cause.getMessage(), cause);
        } catch (LinkageError e) {
            throw new ServletException("Could not load " + className + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        ClaimStore claimStore = new ClaimStore();
        fillWebClaims(claimStore, httpRequest);
        WebContext.setCurrentClaimStore(claimStore);
        try {
            for (RequestValidator validator : requestValidators) {
                try {
                    validator.validate(claimStore);
                } catch (UnauthorizedException e) {
                    LOG.debug("Request {} refused by {}: {}", httpRequest.getRequestURI(), validator.getClass().getName(), e.getMessage());
                    validator.handleUnauthorizedRequest(httpResponse);
                    return;
                }
            }

            int started = 0;
            try {
                startSessionIfNew(claimStore, httpRequest);
                for (ClaimProcessor processor : claimProcessors) {
                    processor.onRequestStart(claimStore);
                    started++;
                }
                chain.doFilter(request, response);
            } catch (AmbientDataException e) {
                throw new ServletException("Claim processing failed: " + e.getMessage(), e);
            } finally {
                for (int i = started - 1; i >= 0; i--) {
                    ClaimProcessor processor = claimProcessors.get(i);
                    try {
                        processor.onRequestEnd(claimStore);
                    } catch (AmbientDataException | RuntimeException e) {
                        LOG.error("onRequestEnd of " + processor.getClass().getName() + " failed", e);
                    }
                }
            }
        } finally {
            WebContext.setCurrentClaimStore(null);
        }
    }

    /*
     * onSessionStart runs once per HTTP session; the filter does not create sessions itself.
     */
    private void startSessionIfNew(ClaimStore claimStore, HttpServletRequest request) throws AmbientDataException {
        HttpSession session = request.getSession(false);
        if (session == null || claimProcessors.isEmpty()) {
            return;
        }
        try {
            if (session.getAttribute(SESSION_STARTED_ATTRIBUTE) != null) {
                return;
            }
            session.setAttribute(SESSION_STARTED_ATTRIBUTE, Boolean.TRUE);
        } catch (IllegalStateException e) {
            return; // invalidated meanwhile
        }
        for (ClaimProcessor processor : claimProcessors) {
            processor.onSessionStart(claimStore);
        }
    }

    private static void fillWebClaims(ClaimStore claimStore, HttpServletRequest request) {
        Map<String, String[]> headers = new HashMap<String, String[]>();
        for (Enumeration<?> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
            String name = (String) names.nextElement();
            List<String> values = new ArrayList<String>();
            String[] earlier = headers.get(name.toLowerCase(Locale.ENGLISH));
            if (earlier != null) {
                Collections.addAll(values, earlier);
            }
            for (Enumeration<?> e = request.getHeaders(name); e != null && e.hasMoreElements();) {
                values.add((String) e.nextElement());
            }
            headers.put(name.toLowerCase(Locale.ENGLISH), values.toArray(new String[values.size()]));
        }
        claimStore.put(WebClaims.REQUEST_HEADERS, Collections.unmodifiableMap(headers), ClaimType.READ_ONLY);

        Map<String, String[]> parameters = new HashMap<String, String[]>();
        for (Object entry : request.getParameterMap().entrySet()) {
            Map.Entry<?, ?> parameter = (Map.Entry<?, ?>) entry;
            parameters.put((String) parameter.getKey(), ((String[]) parameter.getValue()).clone());
        }
        claimStore.put(WebClaims.REQUEST_PARAMETERS, Collections.unmodifiableMap(parameters), ClaimType.READ_ONLY);

        Map<String, String> cookies = new HashMap<String, String>();
        Cookie[] requestCookies = request.getCookies();
        if (requestCookies != null) {
            for (Cookie cookie : requestCookies) {
                if (!cookies.containsKey(cookie.getName())) {
                    cookies.put(cookie.getName(), cookie.getValue());
                }
            }
        }
        claimStore.put(WebClaims.REQUEST_COOKIES, Collections.unmodifiableMap(cookies), ClaimType.READ_ONLY);

        claimStore.put(WebClaims.REQUEST_FULL_URL, request.getRequestURL().toString(), ClaimType.READ_ONLY);

        Map<String, String> serverVariables = new HashMap<String, String>();
        serverVariables.put("REQUEST_METHOD", request.getMethod());
        serverVariables.put("QUERY_STRING", request.getQueryString() == null ? "" : request.getQueryString());
        serverVariables.put("REMOTE_ADDR", request.getRemoteAddr());
        claimStore.put(WebClaims.SERVER_VARIABLES, Collections.unmodifiableMap(serverVariables), ClaimType.READ_ONLY);
    }

    @Override
    public void destroy() {
        claimProcessors.clear();
        requestValidators.clear();
    }
}
