/*
 * Builds one Drools KieContainer per JVM from a rules module fetched over HTTP with basic
 * authentication, using the repository URL and credentials read from properties. The container and
 * a single stateless session are cached in static fields. Both public methods are synchronized, so
 * the first caller downloads and builds while later callers reuse the cached objects. Static
 * fields are not serialized, so each JVM that uses the class builds its own.
 */
package com.quarotix.premediation.helpers;

import com.quarotix.utils.PropertiesHelper;

import java.io.InputStream;
import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.drools.core.io.impl.UrlResource;
import org.kie.api.KieServices;
import org.kie.api.builder.KieModule;
import org.kie.api.builder.KieRepository;
import org.kie.api.runtime.KieContainer;
import org.kie.api.runtime.StatelessKieSession;

public class DroolsHelper implements Serializable {

    private static KieContainer kc = null;
    private static StatelessKieSession session = null;
    private static Logger log = LogManager.getRootLogger();

    /**
     * Unlike startStatelessKieSession, a failure here is thrown to the caller rather than logged.
     */
    public static synchronized KieContainer getKieContainer() throws Exception {
        if (kc == null) {
            kc = prepareKieContainer();
        }
        return kc;
    }

    private static KieContainer prepareKieContainer() throws Exception {
        KieContainer kc = null;
        try {
            log.debug("Drools : prepareKieContainer");
            KieServices ks = KieServices.Factory.get();
            KieRepository kr = ks.getRepository();
            String url = PropertiesHelper.getPropertyValue("wildfly.kie.repo.url");
            log.debug("the url is : {}", url);
            UrlResource urlResource = (UrlResource) ks.getResources().newUrlResource(url);
            urlResource.setUsername(PropertiesHelper.getPropertyValue("wildfly.kie.user"));
            urlResource.setPassword(PropertiesHelper.getPropertyValue("wildfly.kie.pass"));
            urlResource.setBasicAuthentication("enabled");
            InputStream is = urlResource.getInputStream();
            // Registering the downloaded module in the repository is what lets newKieContainer
            // resolve it by release id.
            KieModule kModule = kr.addKieModule(ks.getResources().newInputStreamResource(is));
            kc = ks.newKieContainer(kModule.getReleaseId());
            log.debug("Drools : KieContainer created and resource added");
        } catch (Exception e) {
            throw new Exception("impossible to create kie container ", e);
        }
        return kc;
    }

    /**
     * Returns null after logging the cause when the container or session cannot be created; a
     * later call tries again, because nothing was cached.
     */
    public static synchronized StatelessKieSession startStatelessKieSession() {
        try {
            if (kc == null) {
                kc = prepareKieContainer();
            }
            if (session == null) {
                session = kc.newStatelessKieSession();
                log.info("newStatelessKieSession is created");
            }
            return session;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }
}
