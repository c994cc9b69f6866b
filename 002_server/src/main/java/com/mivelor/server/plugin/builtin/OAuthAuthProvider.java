/*
 * Lets a user sign in to MaxCompute through a browser OAuth flow instead of typing keys. The login
 * form, region and project picker are driven through invokeAction: the login actions go to
 * AliyunOAuthService, and listProjects goes through OpenApiProjectDiscovery. createOdpsClient then
 * turns the chosen profile into an STS-type Account and passes it, with the endpoint and project,
 * to OdpsClientFactory. The saved data holds only the profile name, endpoint and project. Because
 * of that, restoring a client works only while the service can still supply credentials for that
 * profile.
 */
package com.mivelor.server.plugin.builtin;

import com.aliyun.credentials.api.ICredentials;
import com.aliyun.odps.Odps;
import com.aliyun.odps.account.Account;
import com.aliyun.odps.account.RequestSigner;
import com.mivelor.server.agent.llm.MaxComputeEndpointResolver;
import com.mivelor.server.credentials.AliyunOAuthService;
import com.mivelor.server.plugin.AuthProviderExtension;
import com.mivelor.server.service.OdpsClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class OAuthAuthProvider implements AuthProviderExtension {
    private final AliyunOAuthService oauth; private final OdpsClientFactory factory;
    private final OpenApiProjectDiscovery projectDiscovery;
    public OAuthAuthProvider(AliyunOAuthService oauth, OdpsClientFactory factory,
                                OpenApiProjectDiscovery projectDiscovery) {
        this.oauth = oauth; this.factory = factory; this.projectDiscovery = projectDiscovery;
    }
    public String getId(){return "OAUTH";} public String getDisplayName(){return "OAuth";}
    public String getDescription(){return "Sign in through your browser, then choose an accessible MaxCompute project.";}
    public String getIcon(){return "ShieldCheck";} public int getPriority(){return 110;} public boolean isAvailable(){return true;}
    public AuthFormSchema getFormSchema(){ return new AuthFormSchema(List.of(FormField.custom("profileName", "OAuth Login", "AliyunOAuthLogin").required(), FormField.select("endpoint","Region / Endpoint").required().defaultValue("https://service.cn-hangzhou.maxcompute.aliyun.com/api").options(AkSkAuthProvider.REGIONS.stream().map(v->new SelectOption(v.getLabel(), v.getValue().replace("http://","https://"))).toList()), FormField.select("project","Project Name").required()), true); }
    /**
     * Any failure becomes the same sign-in-again AuthenticationException, including a profile with
     * no credentials rejected by account() and any error from the factory.
     */
    public Odps createOdpsClient(Map<String,Object> d) throws AuthenticationException { String p=required(d,"profileName"), e=required(d,"endpoint"), project=required(d,"project"); try{ Account a=account(p); return factory.createOdpsClient(a, e, project);}catch(Exception ex){ throw new AuthenticationException("OAuth login unavailable; sign in again");}}
    /**
     * String.valueOf stores an absent key as the text "null", which required() accepts on restore
     * because it is not blank.
     */
    public Map<String,String> getPersistentData(Map<String,Object> d){ return Map.of("authType",getId(),"profileName",String.valueOf(d.get("profileName")),"endpoint",String.valueOf(d.get("endpoint")),"project",String.valueOf(d.get("project"))); }
    /**
     * Copies the saved strings into a mutable Map of Objects so the restore path runs the same
     * checks as a fresh connection.
     */
    public Odps restoreOdpsClient(Map<String,String> d) throws AuthenticationException { return createOdpsClient(new HashMap<>(d)); }
    public List<String> getSupportedActions(){ return List.of("listProfiles","listProjects","startLogin","loginStatus","cancelLogin"); }
    /**
     * startLogin falls back to a random UUID-based profile name and the CN site type when these
     * are not sent. cancelLogin yields an empty map so every action returns an object. Any unknown
     * action name throws IllegalArgumentException.
     */
    public Object invokeAction(String a, Map<String,Object> p){ return switch(a){ case "listProfiles" -> oauth.listProfiles(); case "listProjects" -> listProjects(p); case "startLogin" -> oauth.startLogin(String.valueOf(p.getOrDefault("profileName","maxquery-studio-"+UUID.randomUUID())), String.valueOf(p.getOrDefault("siteType","CN"))); case "loginStatus" -> oauth.loginStatus(String.valueOf(p.get("loginId"))); case "cancelLogin" -> { oauth.cancelLogin(String.valueOf(p.get("loginId"))); yield Map.of(); } default -> throw new IllegalArgumentException("Unsupported OAuth action"); }; }
    /**
     * The first lookup only checks that the profile has credentials now. The Account it returns
     * calls oauth.credentials(profile) again for each signer and credentials request, so each
     * request uses whatever the service holds for the profile at that time.
     */
    private Account account(String profile){ oauth.credentials(profile); // fail fast if the profile has no usable credentials
        return new Account(){ public AccountProvider getType(){return AccountProvider.STS;} public RequestSigner getRequestSigner(){return (r,req)->oauth.credentials(profile).getRequestSigner().sign(r,req);} public ICredentials getCredentials(){return oauth.credentials(profile).getCredentials();} public String getRegionId(){return null;}};
    }

    private List<String> listProjects(Map<String, Object> p) {
        String profile = actionRequired(p, "profileName");
        String endpoint = actionRequired(p, "endpoint");
        // The region comes from the endpoint URL; an endpoint the resolver does not recognise
        // yields null and stops the listing.
        String region = MaxComputeEndpointResolver.resolveRegionId(endpoint);
        if (region == null) {
            throw new IllegalArgumentException("Select a valid MaxCompute region to list projects");
        }
        final ICredentials credentials;
        try {
            // Any runtime failure during the credential lookup is reported as a need to sign in
            // again, not as the raw error.
            credentials = oauth.credentials(profile).getCredentials();
        } catch (RuntimeException ex) {
            throw new IllegalStateException("OAuth login unavailable; sign in again");
        }
        return projectDiscovery.listProjects(region, credentials);
    }

    /**
     * Unlike required() below, this trims the value and throws IllegalArgumentException, the error
     * type the action path uses.
     */
    private static String actionRequired(Map<String, Object> p, String k) {
        Object v = p.get(k);
        if (!(v instanceof String value) || value.isBlank()) {
            throw new IllegalArgumentException("Missing " + k);
        }
        return value.trim();
    }

    /**
     * Returns the value untrimmed and throws the checked AuthenticationException that client
     * creation declares.
     */
    private static String required(Map<String,Object> d,String k) throws AuthenticationException{Object v=d.get(k); if(!(v instanceof String s)||s.isBlank()) throw new AuthenticationException("Missing "+k); return s;}
}
