/*
 * Spring MVC controller for cloud-scoped endpoints that look up directory users to import and that
 * save, load, list, edit and delete AD connection credentials. Every handler runs the same gate
 * first: licenseService.validateLicense mapped through checkLicense, then the token and Base64
 * userName headers, then a 403 for a resolved token whose user is not admin, then
 * performAuthorization, which maps validateToken codes to HTTP statuses. Only after all gates pass
 * does a handler call LdapService, and the three write handlers then record an audit entry.
 * Outcomes reach the client mainly through status codes and headers, and ModelAndView handlers
 * return null when a gate rejects.
 */
package com.zallavia.mt.controller;

import com.zallavia.bluvault.ah.service.AuditHistoryService;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCActionTypes;
import com.zallavia.paracloud.element.AdElement;
import com.zallavia.paracloud.element.LdapNameElement;
import com.zallavia.paracloud.element.LdapUserElement;
import com.zallavia.pcbd.domain.AuthorizationTokens;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Holds no request state of its own; every per-request value lives in locals, so the injected
 * services are the only shared members.
 */
@Controller
public class MigrationToolController {
    
    private static Logger logger = LogManager.getLogger(MigrationToolController.class);
    
    /**
     * View name set on each ModelAndView this controller builds; the model objects added to it are
     * what the view renders.
     */
    protected static final String JSON_VIEW = "jsonview";
    
    /**
     * Provides both the directory lookups used by the user search and the stored AD credential
     * operations used by the /ad endpoints.
     */
    @Autowired
    private LdapService ldapService;
    
    @Autowired
    private LicenseService licenseService;
    
    @Autowired
    protected AuthorizationService authorizationService;
    
    /**
     * Used only by save, delete and edit, and only after the service call has returned without
     * throwing.
     */
    @Autowired
    private AuditHistoryService auditHistoryService;
    
    /**
     * Resolves each requested name to import candidates: a name that finds a person yields at most
     * that person, and a name that does not is retried as a group whose members are each filtered
     * the same way.
     */
    @RequestMapping(value = "cloud/{cloudName}/ldap/users", method = RequestMethod.POST)
    public ModelAndView ldapconnectivityUser(@PathVariable ("cloudName") String cloudName,@RequestBody LdapNameElement ldapNameElement,HttpServletRequest request,
            HttpServletResponse response) {
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
        // Reused across loop iterations; each assignment is a fresh object from
        // getLdapUserElement, so adding it to the list never aliases an earlier entry.
        LdapUserElement ldapUserElement= null;
        // Overwritten by each group name that finds members, so the groupName header carries only
        // the last such group, or stays empty when none did.
        String groupName = "";
        try {
           
            List <LdapUserElement> ldapUserElementList = new ArrayList<>();
            // The license is checked before any header is read; on failure checkLicense has
            // already set the status, so the handler returns null with no body.
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return null;
            } 
            int cloudId = cl.getCloud().getCloudId();
            // The path variable is replaced by the name from the license record, and that name is
            // what the token lookup and validation receive.
            cloudName = cl.getCloud().getCloudName();
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                // The header is Base64 of UTF-8 text; the decoded value is what validateToken
                // compares, and it stays null when the header is absent.
                userName = decodeBase64UTFString(userName);
            }
            // A token that resolves to no record passes this check and is left to
            // performAuthorization; only a found token whose user is not admin gets 403 here.
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            if(authorizationTokens != null && !authorizationTokens.getUser().isAdmin()){
                logger.debug("not an admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return null;
            }
            // performAuthorization sets the failure status itself, so the handler only has to
            // stop.
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return null;
            }
            // Check ad credentails present or not
        boolean ldapConnection = ldapService.checkAdConnectionPortal(cloudId,response);
        if(ldapConnection == false) {
            return null;
        }
        
              // Each name is tried as a person first; a person hit never falls through to the
              // group search for the same name.
              for(String name : ldapNameElement.getLdapUserNames()) {
                  logger.debug(" Iterating through ..... "+name);
                  Person person=  ldapService.getPersonByUserName(name);
                  if(person != null) {
                      
                      // A person who already has a User record is skipped entirely; only persons
                      // with no such record become candidates.
                      User user = ldapService.getUserByName(1, name);
                      if(user == null) {
                          // getLdapUserElement returns null when checkPersonAlreadyExist matches
                          // the person's full name and email, and a person without an email is
                          // dropped as well; the second call builds the element actually kept.
                          if(getLdapUserElement(person) != null && !StringUtils.isEmpty(person.getEmailId())) {
                              ldapUserElement = getLdapUserElement(person);
                              // if Acccount status is not active then we are skipping from sync  
                              if (ldapUserElement.isAccountStatus()) {
                                  // Only accounts whose copied account status is true are
                                  // returned; inactive ones are just logged.
                                  ldapUserElementList.add(ldapUserElement);
                              } else {
                                  logger.debug("User account is not active in AD ......."+ ldapUserElement.getUserName());
                              }
                          }
                      } else {
                          logger.debug(" user exist but He/She is blocked or deleted..... "+name);
                      }
                     
                      
                }else {
                   
                     // Group members go through the existing-person and email filters, but unlike
                     // single names there is no getUserByName check for them.
                     List <Person> list = ldapService.findUsersInGroup(name); 
                    if(!CollectionUtils.isEmpty(list)) { 
                    for (Person personObj: list) {
                       
                        if(getLdapUserElement(personObj) != null && !StringUtils.isEmpty(personObj.getEmailId())) {
                            ldapUserElement = getLdapUserElement(personObj);
                             // if Acccount status is not active then we are skipping from sync  
                            if (ldapUserElement.isAccountStatus()) {
                                ldapUserElementList.add(ldapUserElement);
                            } else {
                                logger.debug("User account is not active in AD ......."+ ldapUserElement.getUserName());
                            }
                        }
                    }
                    // Example: for names ["alice", "teamA", "teamB"] where both teams return
                    // members, the header ends up as teamB.
                    groupName = name;
                    logger.debug(" group name .............. "+groupName);
                    }else {
                        logger.debug(" PERSON NOT FOUND  ..... "+name);
                    }
                }
              }
            
            // Added on every successful pass, even when it is empty.
            response.addHeader("groupName", groupName);
            response.setStatus(HttpServletResponse.SC_OK);
             // The list is added without an explicit attribute name, so Spring derives the model
             // key from its contents.
             modelAndView.addObject(ldapUserElementList);
        } catch (Exception e) {
            // Failures are classified by message text: one containing "Communiation Exception"
            // (spelled as in the code) gives 503 with header AD_Unrechable, one containing
            // "Authentication Exception" gives 417 with header AD_Unauthorized, and anything else
            // gives 400.
            if(e.getMessage() != null && e.getMessage().contains("Communiation Exception")) {
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                 response.setHeader("AD_Unrechable", "true");
                 return modelAndView ;
            }else if(e.getMessage() != null && e.getMessage().contains("Authentication Exception")) {
                
                response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
                response.setHeader("AD_Unauthorized", "true");
                return modelAndView;
            }else {
            logger.trace("error trying to load elements  ..........."+e);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            logger.error(" Exception  :"+e.getMessage());
            }
        }
        // After a caught exception this returns the view with no candidate list in it.
        return modelAndView;
    }
    
    /**
     * Maps a Person onto a new LdapUserElement, or returns null when checkPersonAlreadyExist
     * reports a match on full name plus email; each call queries the service again.
     */
    private LdapUserElement getLdapUserElement(Person person) {
        if (!ldapService.checkPersonAlreadyExist(person.getFullName(),person.getEmailId())) {
            LdapUserElement ldapUserElement = new LdapUserElement();
            ldapUserElement.setUserName(person.getFullName());
            ldapUserElement.setEmailId(person.getEmailId());
            ldapUserElement.setOrganizationUnit(person.getOrganizationalUnit());
            // The caller filters on this copied flag, so a person whose status is false never
            // reaches the response.
            ldapUserElement.setAccountStatus(person.isAccountStatus());
            ldapUserElement.setLocation(person.getLocation());
            ldapUserElement.setDepartment(person.getDepartment());
            ldapUserElement.setDisplayName(person.getDisplayName());
            logger.debug("...display name... "+person.getDisplayName());
            return ldapUserElement;
        }else {
        return null;
      }
    }
    
    /**
     * Stores new AD credentials for the licensed cloud and audits the creation; the response has
     * no body, only a status.
     */
    @RequestMapping(value = "cloud/{cloudName}/ad/save/", method = RequestMethod.POST)
    public void saveAdCredentials(@PathVariable ("cloudName") String cloudName, @RequestBody AdElement adElement, HttpServletRequest request, HttpServletResponse response) {
        // Runs before the license check, so it logs the userDn even for requests that are later
        // rejected.
        logger.debug("calling ad save..."+adElement.getUserDn());
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return;
            } 
            int cloudId = cl.getCloud().getCloudId();	
            
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            cloudName = cl.getCloud().getCloudName();
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            // This re-runs the same token lookup instead of reusing authorizationTokens; both must
            // agree for the admin test to mean the same user.
            if(authorizationTokens != null && !authorizationService.getTokenDetailsForToken(cloudId, cloudName, token).getUser().isAdmin()){
                logger.debug("not an admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            } 
            // An unresolved token is rejected with 401 here, and this has to happen before the
            // audit call, which reads authorizationTokens.getUser().
            if(authorizationTokens == null ) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                 return;
            }
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return;
            }
            // If saveAD throws a BaseException, the audit line is skipped and the catch sets 500,
            // so only stored credentials are audited.
            ldapService.saveAD(cloudId,adElement);
            // The audit records the acting user, the userDn as the target, "Portal" as the source
            // and the current epoch millis.
            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(),cloudName,"created new AD Credentials with domain name",(authorizationTokens.getUser().getUserName()),adElement.getUserDn(),"Portal",System.currentTimeMillis(),PCActionTypes.AD_CREDENTIALS_CREATE.getActionTypeValue());
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("Error failed to ad save ..."+e);
            logger.error("Error failed to ad save ..."+e.getMessage());
        }
        logger.debug("end of calling /ad/save ...");
        return;
    }
    
    /**
     * Returns one stored credential selected by the id header, checked after the license and
     * before the token.
     */
    @RequestMapping(value = "cloud/{cloudName}/ad/load/", method = RequestMethod.GET)
    public ModelAndView getAdCredentials(@PathVariable ("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String id= request.getHeader("id");
        logger.debug("calling load /ad/load/ ..."+id);
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return null;
            } 
            // A missing or empty id header gives 400 before any token work.
            if(StringUtils.isEmpty(id)) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return null;
            }
            int cloudId = cl.getCloud().getCloudId();
            cloudName = cl.getCloud().getCloudName();   
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
           
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            if(authorizationTokens != null && !authorizationTokens.getUser().isAdmin()){
                logger.debug("not an admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return null;
            } 
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return null;
            }
            AdElement adElement = ldapService.getADForId(cloudId,id);
                // An id with no stored credential also gives 400, not a distinct not-found status.
                if(adElement == null) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                     return null;
                }
                modelAndView.addObject(adElement);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("Error failed to load /ad/load/..."+e);
            logger.error("Error failed to load /ad/load/..."+e.getMessage());
        }
        logger.debug("end of loading /ad/load/ ...");
        // On BaseException the empty view is returned with 500 already set.
        return modelAndView;
    }
    
    
    /**
     * Lists all stored credentials for the cloud; the service result is added to the model as is.
     */
    @RequestMapping(value = "cloud/{cloudName}/ad/load/all/", method = RequestMethod.GET)
    public ModelAndView getAllAdCredentials(@PathVariable ("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        logger.debug("calling load all /ad/load/all ...");
        ModelAndView modelAndView = new ModelAndView();
        modelAndView.setViewName(JSON_VIEW);
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return null;
            } 
            int cloudId = cl.getCloud().getCloudId();	
            cloudName = cl.getCloud().getCloudName();   
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            if(authorizationTokens != null && !authorizationTokens.getUser().isAdmin()){
                logger.debug("not a admin user  so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return null;
            } 
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return null;
            }
            // No emptiness check is made, so whatever the service returns is what the client
            // receives.
            List<AdElement> adElements = ldapService.getAllAdCredentials(cloudId);
            modelAndView.addObject(adElements);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("Error failed to load all /ad/load/all  ..."+e);
            logger.error("Error failed to load all /ad/load/all  ..."+e.getMessage());
        }
        logger.debug("end of load all /ad/load/all ...");
        return modelAndView;
    }
    
    /**
     * Deletes the credential named by the userDn header and audits it; the header is not checked
     * for emptiness before use.
     */
    @RequestMapping(value = "cloud/{cloudName}/ad/delete/", method = RequestMethod.DELETE)
    public void deleteAD(@PathVariable ("cloudName") String cloudName, HttpServletRequest request, HttpServletResponse response) {
        String userDn = request.getHeader("userDn");
        logger.debug("calling delete /ad/delete/.."+ userDn);
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return;
            } 
            // Unlike the other handlers, cloudName is not replaced by the licensed name here, so
            // the token lookup and audit use the path value as sent.
            int cloudId = cl.getCloud().getCloudId();
            
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            if(authorizationTokens != null && !authorizationService.getTokenDetailsForToken(cloudId, cloudName, token).getUser().isAdmin()){
                logger.debug("not a admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            } 
            // Same reason as in save: the audit call below reads the token's user, so an
            // unresolved token must stop here with 401.
            if(authorizationTokens == null ) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                 return;
            }
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return;
            }
            // userDn is passed unchanged to both the delete and the audit entry.
            ldapService.deleteADCredential(cloudId,userDn);
            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(),cloudName,"deleted AD Credentials ",(authorizationTokens.getUser().getUserName()),userDn,"Portal",System.currentTimeMillis(),PCActionTypes.AD_CREDENTIALS_DELETE.getActionTypeValue());
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("Error failed to delete /ad/delete/ ..."+e);
            logger.error("Error failed to delete /ad/delete/ ..."+e.getMessage());
        }
        
        logger.debug("end of delete /ad/delete/ ...");
    }
    
    
    /**
     * Updates the credential identified by adElement's id and audits the change; an empty id gives
     * 400 before any token work.
     */
    @RequestMapping(value = "cloud/{cloudName}/ad/edit", method = RequestMethod.POST)
    public void editAdCredentials(@PathVariable("cloudName") String cloudName, @RequestBody AdElement adElement, HttpServletRequest request, HttpServletResponse response) {
        
        logger.debug("calling ad/edit..."+adElement.getUserDn());
        try {
            CloudLicenseTo cl = licenseService.validateLicense(cloudName);
            if (!checkLicense(cl, response)) {
                return;
            } 
            if(StringUtils.isEmpty(adElement.getId())) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                return ;
            }
            int cloudId = cl.getCloud().getCloudId();	
            String token = request.getHeader("token");
            String userName = request.getHeader("userName");
            if(StringUtils.isNotEmpty(userName)) {
                userName = decodeBase64UTFString(userName);
            }
            cloudName = cl.getCloud().getCloudName();
            AuthorizationTokens authorizationTokens = authorizationService.getTokenDetailsForToken(cloudId, cloudName, token);
            if(authorizationTokens != null && !authorizationService.getTokenDetailsForToken(cloudId, cloudName, token).getUser().isAdmin()){
                logger.debug("not a admin user so return");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            } 
            if(authorizationTokens == null ) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                 return;
            }
            if(!performAuthorization(cloudId,cloudName,token,response,userName)) {
                return;
            }
            ldapService.editAD(cloudId,adElement);
            // The audit target is built from the userDn, e.g. "cn=svc" becomes "cn=svc's AD
            // credentials,".
            auditHistoryService.saveStatisticToDatabase(cl.getCloud().getCloudId(),cloudName,"edited",(authorizationTokens.getUser().getUserName()),(adElement.getUserDn()+"'s AD credentials,"),"Portal",System.currentTimeMillis(),PCActionTypes.AD_CREDENTIALS_UPDATE.getActionTypeValue());
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (BaseException e) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            logger.trace("Error failed to /ad/edit ..."+e);
            logger.error("Error failed to ad edit ..."+e.getMessage());
        }
        logger.debug("end of calling /ad edit ...");
    }
    
    /**
     * Translates a license status into pass or fail: only 1500 passes, each listed failure code
     * sets its own HTTP status, and null or any unlisted code sets 400. For example, 1502 sets 418
     * and returns false.
     */
    public boolean checkLicense(CloudLicenseTo cloudLicense, HttpServletResponse response) {
        if (cloudLicense == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return false;
        }
        int code = cloudLicense.getCloudLicenseStatus();
        switch (code) {
            case 1500:
            	return true;
            case 1501:
                response.setStatus(416);
               return false;
            case 1502:
                response.setStatus(418);
               return false;
            case 1503:
                response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
               return false;
            case 1504:
                response.setStatus(419);
               return false;
            case 1509:
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
               return false;
            // 1520 maps to 420, the same status performAuthorization uses for its code 4, so a
            // client cannot tell these two failures apart by status alone.
            case 1520:
                response.setStatus(420);
               return false;
            // 1521 maps to 421, which is also what performAuthorization sets for its code 2.
            case 1521:
                response.setStatus(421);
               return false;
            case 1522:
                response.setStatus(423);
                return false;
            case 1525:
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return false;
            default:
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
               return false;
        }
    }
    /**
     * Maps validateToken's result onto the response: 0 passes with no status set, 1 to 4 set 401,
     * 421, 424 and 420, and any other value falls through to 401. Callers rely on this method
     * having set the status whenever it returns false.
     */
    protected boolean performAuthorization(int cloudId, String cloudName, String token, HttpServletResponse response,
			String userName) {
		int status = authorizationService.validateToken(cloudId, cloudName, token, userName);
		logger.debug(cloudName + "  Validate ######  status " + status);
		switch (status) {
			case 0:
				return true;
			case 1:
				logger.debug("  Validate ######  UNAUTHORIZED ");
		                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				return false;
			case 2:
				logger.debug("  Validate ######  TOKEN_EXPIRED ");
		                response.setStatus(421);
				return false;
			case 3:
				logger.debug("  Validate ######  MULTIPLE_USER_LOGIN ");
		                response.setStatus(424);
				return false;
			case 4:
				logger.debug("  Validate ######  USER_BLOCKED ");
		                response.setStatus(420);
				return false;
		}
		// Reached only for codes outside 0 to 4, so unknown results are treated like code 1.
		logger.debug("  Validate ######  HTTP_UNAUTHORIZED ");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return false;
	}
    
    /**
     * Decodes a Base64 string into UTF-8 text, e.g. "YWxpY2U=" gives "alice"; if decoding throws,
     * the input is returned unchanged.
     */
    protected String decodeBase64UTFString(String encodedString) {
        String decodedString = encodedString;
        try {
            decodedString = new String(Base64.decodeBase64(encodedString), "UTF-8");
        } catch (Exception e) {
            // The String constructor with a charset name declares UnsupportedEncodingException,
            // and this catch absorbs it together with any other exception raised while decoding.
            logger.debug("UnsupportedEncodingException", e);
        }
        return decodedString;
    }
    
}
