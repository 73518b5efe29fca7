/*
 * Serves user lookups, logins and stored AD credentials, choosing for each call between a remote
 * HTTP service (when PCHelperConstant.isAzureVM() is true) and the local PersonDao. AD credentials
 * are copied between AdElement and AdCredentials with BeanUtils, and the password is AES-encrypted
 * on save and decrypted on read with a key taken from a property. authenticateUsrInAdfs drives a
 * headless HtmlUnit browser: getWebClient builds it, getPage loads the login page,
 * getAdDomainNames derives domains from stored AD bases, and isAuthenticated tries each domain
 * until one is accepted. The other methods delegate to PersonDao or UserDao, some with a fixed
 * cloud id of 1.
 */
package com.zallavia.mt.service.impl;

import com.gargoylesoftware.htmlunit.FailingHttpStatusCodeException;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebRequest;
import com.gargoylesoftware.htmlunit.WebWindow;
import com.gargoylesoftware.htmlunit.html.HtmlForm;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.html.HtmlPasswordInput;
import com.gargoylesoftware.htmlunit.html.HtmlSpan;
import com.gargoylesoftware.htmlunit.html.HtmlTextInput;
import com.zallavia.mt.service.LdapService;
import com.zallavia.paracloud.constant.PCHelperConstant;
import com.zallavia.paracloud.element.AdElement;
import com.zallavia.paracloud.util.HttpClientUtil;
import com.zallavia.pcbd.dao.ComputerDao;
import com.zallavia.pcbd.dao.PersonDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AdCredentials;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class LdapServiceImpl implements LdapService {
  private static Logger logger = LoggerFactory.getLogger(LdapServiceImpl.class);
  private static final String EXCEPTION = " Exception  :";
  private static final String ALGO = "AES";
  /**
   * Read once at class load and shared by encrypt and decrypt. getBytes() uses the platform
   * default charset, and the byte length must be a valid AES key size (16, 24 or 32 bytes) or
   * Cipher.init fails and both methods return an empty string.
   */
  private static final byte[] keyValue = PCHelperConstant.getPropertyFileValueAdPasswordKey().getBytes();


  @Resource
  private PersonDao personDao;
  @Resource
  private ComputerDao computerDao;
  @Resource
  private UserDao userDao;

  @Override
  public Object[] authenticate(String userName, String password) {
    // The backend is chosen on every call, not cached, so a change in the property takes effect
    // right away.
    if (PCHelperConstant.isAzureVM()) {
      logger.debug(" Azure vm authentication ");
      return checkUserAuthentication(userName, password);
    } else {
      return personDao.authenticate(userName, password);
    }
  }

  @Override
  public Person getPerson(String userName) {
    if (PCHelperConstant.isAzureVM()) {
      return getPersonFromAzure(userName);
    } else {
      return personDao.getPerson(userName);
    }

  }

  /**
   * Sends the credentials as multipart form fields and reads the outcome from response headers,
   * not the body. It always returns a two-element array: index 0 is a Boolean, index 1 the
   * licenseEnabled header text, defaulting to false and "" when a header is absent or the call
   * fails.
   */
  private Object[] checkUserAuthentication(String userName, String password) {
    logger.debug("INSIDE  authenticateAzureUsers ..... ");
    Object objArr[] = new Object[2];

    HttpClient httpclient = HttpClientUtil.getSSlConnection();
    String url = PCHelperConstant.getPropertyFileValueParacloudUrl() + "/paracloud/cloud/azure/authenticate";

    HttpPost httpPost = new HttpPost(url);

    boolean isAuthenticated = false;
    String licenseEnabled = "";
    try {
      MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
      entity.addPart("userName", new StringBody(userName));
      entity.addPart("password", new StringBody(password));


      httpPost.setEntity(entity);
      HttpResponse response = httpclient.execute(httpPost);

      // read response headers
      Header[] headerarr = response.getAllHeaders();
      // Header names are matched case-sensitively; if a header appears more than once, the last
      // value wins.
      for (Header header : headerarr) {
        if ("userAuthenticated".equals(header.getName())) {
          isAuthenticated = Boolean.parseBoolean(header.getValue());
          logger.debug("User authenticated  ..... " + isAuthenticated);
        }

        if ("licenseEnabled".equals(header.getName())) {
          licenseEnabled = header.getValue();
          logger.debug("User licenseEnabled  ..... " + licenseEnabled);
        }
      }

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    } finally {
      // The connection manager is shut down after every call, so the client from getSSlConnection
      // serves exactly one request.
      httpPost.releaseConnection();
      httpclient.getConnectionManager().shutdown();
    }

    objArr[0] = isAuthenticated;
    objArr[1] = licenseEnabled;
    return objArr;

  }

  @Override
  public List<Person> findUsersInGroup(String groupName) {
    return personDao.findUsersInGroup(groupName);

  }

  @Override
  public List<String> checkIfEmailIsValidOrNot(List<String> userEmails) {
    return personDao.checkIfEmailIsValidOrNot(userEmails);
  }

  @Override
  public User getUserByName(int cloudId, String userName) {
    return userDao.getUserByName(cloudId, userName);
  }

  @Override
  public List<Person> searchUsersByEmail(String searchBy) {
    if (PCHelperConstant.isAzureVM()) {
      logger.debug(" Azure vm searchBy.... " + searchBy);
      return searchPersonByEmail(searchBy);
    } else {
      return personDao.searchPersonByEmail(searchBy);
    }
  }

  /**
   * Sends the search term in a "searchBy" header on a GET, with only a Jackson converter so the
   * JSON array maps to Person[]. Failures from exchange are not caught and reach the caller. A
   * null body gives an empty ArrayList; otherwise the result is a fixed-size Arrays.asList view,
   * so add or remove on it throws UnsupportedOperationException.
   */
  private List<Person> searchPersonByEmail(String searchBy) {

    HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
    RestTemplate restTemplate = new RestTemplate(reqFactory);
    List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
    messageConverters.add(new MappingJackson2HttpMessageConverter());
    restTemplate.setMessageConverters(messageConverters);

    HttpHeaders headers = new HttpHeaders();
    headers.add("searchBy", searchBy);

    HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
    logger.debug(" before calling /paracloud/cloud/azure/searchEmail");

    String url = PCHelperConstant.getPropertyFileValueParacloudUrl() + "/paracloud/cloud/azure/searchEmail";

    ResponseEntity<Person[]> result = restTemplate.exchange(url, HttpMethod.GET, entity, Person[].class);
    Person persons[] = result.getBody();
    logger.debug(" after calling /paracloud/cloud/azure/searchEmail");

    // destroy closes the underlying HTTP client; a failure here is only traced and the result is
    // still returned.
    try {
      reqFactory.destroy();
    } catch (Exception e) {
      logger.trace("" + e);
    }

    List<Person> list = new ArrayList<Person>();
    if (persons != null) {
      for (Person personObj : persons) {
        logger.debug("   iteraiting  persons ........" + personObj.getEmailId());

      }
      list = Arrays.asList(persons);
    }
    return list;
  }

  /**
   * Same request pattern as searchPersonByEmail, with the name in a "userName" header; returns
   * null when the response has no body.
   */
  private Person getPersonFromAzure(String userName) {
    HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
    RestTemplate restTemplate = new RestTemplate(reqFactory);
    List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
    messageConverters.add(new MappingJackson2HttpMessageConverter());
    restTemplate.setMessageConverters(messageConverters);

    HttpHeaders headers = new HttpHeaders();
    headers.add("userName", userName);

    HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
    logger.debug(" before calling /paracloud/cloud/azure/getPerson/ad/");

    String url = PCHelperConstant.getPropertyFileValueParacloudUrl() + "/paracloud/cloud/azure/getPerson/ad/";

    ResponseEntity<Person> result = restTemplate.exchange(url, HttpMethod.GET, entity, Person.class);
    Person person = result.getBody();

    logger.debug(" after calling /paracloud/cloud/azure/getPerson/ad/");

    try {
      reqFactory.destroy();
    } catch (Exception e) {
      logger.trace("" + e);
    }

    return person;

  }

  @Override
  public void saveAD(int cloudId, AdElement adElement) {
    AdCredentials adCredentials = new AdCredentials();
    // Properties are copied by matching name and assignable type; the password is then overwritten
    // with its Base64 ciphertext, or "" if encryption failed.
    BeanUtils.copyProperties(adElement, adCredentials);
    String encryptPwd = encrypt(adElement.getAdPassword());
    adCredentials.setAdPassword(encryptPwd);
    personDao.saveAD(cloudId, adCredentials);
  }

  @Override
  public void editAD(int cloudId, AdElement adElement) {
    AdCredentials adCredentials = new AdCredentials();
    BeanUtils.copyProperties(adElement, adCredentials);
    // The id has to be set by hand because AdElement holds it as a String and AdCredentials as an
    // ObjectId, so BeanUtils skips it. A value that isn't a 24-character hex string makes ObjectId
    // throw IllegalArgumentException.
    adCredentials.setId(new ObjectId(adElement.getId()));
    String encryptPwd = encrypt(adElement.getAdPassword());
    adCredentials.setAdPassword(encryptPwd);
    personDao.editAD(cloudId, adCredentials);
  }

  /**
   * Returns null when no credential matches the DN. The id is not converted here, unlike
   * getADForId and getAllAdCredentials, so it stays unset on the returned element.
   */
  @Override
  public AdElement getADForUserDN(int cloudId, String userDn) {
    AdCredentials adCredentials = personDao.getADForUserDN(cloudId, userDn);
    AdElement adElement = null;
    if (adCredentials != null) {
      adElement = new AdElement();
      BeanUtils.copyProperties(adCredentials, adElement);
      String decrypted = decrypt(adCredentials.getAdPassword());
      adElement.setAdPassword(decrypted);
    }
    return adElement;
  }

  @Override
  public List<AdElement> getAllAdCredentials(int cloudId) {
    List<AdCredentials> list = personDao.getAllAdCredentials(cloudId);
    List<AdElement> adElementList = new ArrayList<AdElement>();
    // A null or empty DAO result both yield an empty, mutable list.
    if (list != null && !list.isEmpty()) {
      for (AdCredentials credentials : list) {
        AdElement adElement = new AdElement();
        BeanUtils.copyProperties(credentials, adElement);
        String decrypted = decrypt(credentials.getAdPassword());
        adElement.setAdPassword(decrypted);
        // Converts the ObjectId back to its hex string form, the form editAD and getADForId
        // accept.
        adElement.setId(credentials.getId().toString());
        adElementList.add(adElement);
      }
      return adElementList;
    } else {
      return adElementList;
    }

  }

  @Override
  public void deleteADCredential(int cloudId, String userDn) {
    personDao.deleteADCredential(cloudId, userDn);

  }

  /**
   * Password encryption
   */
  public static String encrypt(String data) {

    // Cipher.getInstance("AES") uses the provider's default mode and padding, and the output is
    // Base64 text. Any failure, including null input, is logged and returns "". data.getBytes()
    // uses the default charset, so decrypt must run with the same charset for the text to
    // round-trip.
    String encryptedValue = "";
    try {
      Key key = generateKey();
      Cipher c = Cipher.getInstance(ALGO);
      c.init(Cipher.ENCRYPT_MODE, key);
      byte[] encVal = c.doFinal(data.getBytes());
      encryptedValue = DatatypeConverter.printBase64Binary(encVal);
    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }

    return encryptedValue;
  }

  /**
   * Password Decryption
   */
  public static String decrypt(String encryptedData) {

    // Reverses encrypt: Base64-decodes, then decrypts with the same key. Bad Base64, a different
    // key or damaged data raise an exception inside the try, so the method returns "" and never
    // throws.
    String decryptedValue = "";
    try {
      Key key = generateKey();
      Cipher c = Cipher.getInstance(ALGO);
      c.init(Cipher.DECRYPT_MODE, key);

      byte[] decordedValue = DatatypeConverter.parseBase64Binary(encryptedData);
      byte[] decValue = c.doFinal(decordedValue);
      decryptedValue = new String(decValue);

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
    }
    return decryptedValue;

  }

  /**
   * Builds a new key object on each call from the shared keyValue bytes.
   */
  private static Key generateKey() throws Exception {
    return new SecretKeySpec(keyValue, ALGO);
  }

  /**
   * DigestUtils.md5(String) hashes the UTF-8 bytes; the 16-byte digest becomes 32 lowercase hex
   * characters.
   */
  public static String generateMD5OfString(String convertTo) {
    return new String(Hex.encodeHex(DigestUtils.md5(convertTo)));
  }

  @Override
  public boolean authenticateUsrInAdfs(String userName, String password) {
    // The starting true is always overwritten: by a domain attempt, an early false return, or the
    // catch block.
    boolean usrAuthenticated = true;

    WebClient client = null;
    HtmlPage page = null;

    try {

      client = getWebClient();

      // An empty user name or password is rejected before any page is loaded; the finally block
      // still closes the client.
      if (client == null || StringUtils.isEmpty(userName) || StringUtils.isEmpty(password)) {
        return false;
      }

      page = getPage(client);

      // getPage returns null when loading failed, after logging the cause.
      if (page == null) {
        return false;
      }

      List<String> domainNames = getAdDomainNames();

      if (domainNames.isEmpty()) {
        return false;
      }

      // Domains are tried in stored order and the loop stops at the first accepted one, so the
      // result is true if any domain accepts the login, else the last domain's false.
      for (String domainName : domainNames) {
        logger.debug("Doamin Name>>>>>>" + domainName);
        usrAuthenticated = isAuthenticated(userName, password, usrAuthenticated, client, page, domainName);
        logger.debug("UserAuthenticated>>>>>" + usrAuthenticated);
        if (usrAuthenticated) {
          break;
        }
      }

    } catch (Exception e) {
      logger.trace(EXCEPTION + e);
      logger.error(EXCEPTION + e.getMessage());
      usrAuthenticated = false;

    } finally {
      if (client != null) {
        client.close();
      }
    }

    return usrAuthenticated;

  }

  /**
   * The same login page is reused across domains, and the incoming flag is ignored and replaced.
   * It expects the first form to hold UserName and Password inputs and a span with id
   * submitButton; if any is missing, HtmlUnit throws and the caller reports false.
   */
  private boolean isAuthenticated(String userName, String password, boolean isUsrAuthenticated, WebClient client, HtmlPage loginPage, String domainName)
      throws IOException, InterruptedException {
    HtmlPage page;
    // after a refused domain the window shows the login page again
    loginPage = (HtmlPage) loginPage.getEnclosingWindow().getEnclosedPage();
    page = loginPage;

    // Ten checks 500 ms apart allow about five seconds for the window to move off the login page.
    int retryCount = 10;
    List<HtmlForm> forms = page.getForms();
    HtmlForm form = forms.get(0);
    HtmlSpan button = page.getHtmlElementById("submitButton");

    final HtmlTextInput textField = form.getInputByName("UserName");
    final HtmlPasswordInput passwordField = form.getInputByName("Password");

    textField.setValueAttribute((domainName + "\\" + userName));
    passwordField.setValueAttribute(password);

    WebWindow window = page.getEnclosingWindow();

    // The loop below compares the window's page to loginPage by identity, so it ends as soon as
    // the window shows any other page object.
    page = button.click();
    // wait for the window to leave the login page; give up after the retries run out
    while (window.getEnclosedPage() == loginPage && retryCount > 0) {
      logger.debug("window hasn't changed" + retryCount);
      retryCount--;
      Thread.sleep(500);
    }
    // If the final page isn't HTML, this cast throws ClassCastException.
    page = (HtmlPage) window.getEnclosedPage();
    // a refused login shows the login page, with its submit button, again
    isUsrAuthenticated = page.getElementById("submitButton") == null;

    logger.debug("isAuthenticated>>>>" + isUsrAuthenticated);
    logger.debug("2nd Page : " + page.getUrl());
    logger.debug("response code>>>>" + page.getWebResponse().getStatusCode());

    // Logs the whole response body at debug level.
    logger.debug("response>>>>" + (page.getWebResponse().getContentAsString()));

    return isUsrAuthenticated;
  }

  /**
   * Always reads the credentials of cloud 1 and keeps the text between the first '=' and the first
   * ',' of each AD base. "DC=example,DC=com" gives "example"; "DC=corp" with no comma gives
   * "corp". With no '=' the slice starts at index 0. A comma before the first '=' makes substring
   * throw StringIndexOutOfBoundsException. Duplicates are kept.
   */
  private List<String> getAdDomainNames() {

    List<AdCredentials> crList = personDao.getAllAdCredentials(1);
    List<String> domainNames = new ArrayList<String>();
    for (AdCredentials cr : crList) {

      String adBase = cr.getAdBase();

      int end = adBase.indexOf(',') < 0 ? adBase.length() : adBase.indexOf(',');
      String domain = adBase.substring(adBase.indexOf('=') + 1, end);

      domainNames.add(domain);
    }


    return domainNames;
  }

  /**
   * Certificate checks stay on, and redirects, JavaScript and cookies are enabled. On a
   * RuntimeException during setup the client is closed before rethrowing, so it isn't left open.
   */
  private WebClient getWebClient() {
    final WebClient webClient = new WebClient();
    try {
      webClient.getOptions().setUseInsecureSSL(false);
      webClient.getOptions().setRedirectEnabled(true);
      webClient.getOptions().setJavaScriptEnabled(true);
      webClient.getCookieManager().setCookiesEnabled(true);
      webClient.getOptions().setCssEnabled(true);

      webClient.waitForBackgroundJavaScript(10 * 1000);
      webClient.waitForBackgroundJavaScriptStartingBefore(10 * 1000);

    } catch (RuntimeException e) {
      webClient.close();
      throw e;
    }
    return webClient;
  }

  private HtmlPage getPage(WebClient webClient) {

    HtmlPage page = null;

    try {

      String url = PCHelperConstant.getPropertyFileValueAdfsUrl();

      if (StringUtils.isEmpty(url)) {
        url = PCHelperConstant.getPropertyFileValueParacloudUrl() + ":443/springsam/";
      }

      WebRequest wr = new WebRequest(new URL(url));
      page = webClient.getPage(wr);

    } catch (FailingHttpStatusCodeException e) {
      logger.trace(" FailingHttpStatusCodeException  :" + e);
      logger.error(" FailingHttpStatusCodeException  :" + e.getMessage());

    } catch (MalformedURLException e) {
      logger.trace(" MalformedURLException  :" + e);
      logger.error(" MalformedURLException  :" + e.getMessage());

    } catch (IOException e) {
      logger.trace(" IOException  :" + e);
      logger.error(" IOException  :" + e.getMessage());
    }

    return page;
  }

  /**
   * Setters for wiring the DAOs without the container.
   */
  public void setPersonDao(PersonDao personDao) {
    this.personDao = personDao;
  }

  public void setComputerDao(ComputerDao computerDao) {
    this.computerDao = computerDao;
  }

  public void setUserDao(UserDao userDao) {
    this.userDao = userDao;
  }

  @Override
  public AdElement getADForId(int cloudId, String id) {
    // An id that isn't valid ObjectId hex throws before the DAO is queried; no match returns null.
    AdCredentials adCredentials = personDao.getADForId(cloudId, new ObjectId(id));
    AdElement adElement = null;
    if (adCredentials != null) {
      adElement = new AdElement();
      BeanUtils.copyProperties(adCredentials, adElement);
      String decrypted = decrypt(adCredentials.getAdPassword());
      adElement.setAdPassword(decrypted);
      adElement.setId(adCredentials.getId().toString());
    }
    return adElement;
  }

  @Override
  public void checkAdConnection(int cloudId, HttpServletResponse httpServletResponse) {
    // The boolean from the portal check is dropped; only the status it may set on the response
    // remains.
    checkAdConnectionPortal(cloudId, httpServletResponse);
  }

  @Override
  public boolean checkAdConnectionPortal(int cloudId, HttpServletResponse httpServletResponse) {
    // Only checks that at least one credential is stored for the cloud, without contacting any
    // directory. If none is stored it sets 412 Precondition Failed and returns false; otherwise it
    // returns true and leaves the status alone.
    if (personDao.getAllAdCredentials(cloudId).isEmpty()) {
      logger.debug("No AD credentials saved for cloud " + cloudId);
      httpServletResponse.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
      return false;
    }
    return true;
  }

  @Override
  public boolean checkPersonAlreadyExist(String userName, String email) {
    // Always searches cloud 1, whatever cloud the caller works in.
    return userDao.getUserByNameOrEmail(1, userName, email) != null;
  }

  @Override
  public Person getUserByEmail(String email) {
    return personDao.getPersonByEmail(email);
  }

  @Override
  public void autoMigrateUsersFormAD(Cloud cloud) {
    // Each active Person that has no user in the cloud with the same name or email gets a new
    // User. The full name becomes the user name, and no other fields are set.
    for (Person person : personDao.getAllPersons()) {
      if (person.isAccountStatus() && userDao.getUserByNameOrEmail(cloud.getCloudId(), person.getFullName(), person.getEmailId()) == null) {
        User user = new User();
        user.setUserName(person.getFullName());
        user.setEmailId(person.getEmailId());
        userDao.saveUser(cloud.getCloudId(), user);
      }
    }
  }

  @Override
  public Person getPersonByUserName(String userName) {
    // Goes through getPerson, so the choice between remote service and local DAO applies here too.
    return getPerson(userName);
  }

  @Override
  public Person getPersonByUserNameForSync(String userName) {
    // Behaves the same as getPersonByUserName.
    return getPerson(userName);
  }

}
