/*
 * Boots the full Spring context against an in-process MongoDB and an in-memory LDAP directory,
 * then drives the AD credential and LDAP user endpoints through MockMvc. Licence checks are mocked
 * for cloud acme (id 1), while tokens go through AuthorizationService, which reads
 * stubs/tokens.properties. Each test starts from an empty database, while the directory is loaded
 * once from stubs/ad.ldif and shared. Helpers build authenticated JSON requests, save a credential
 * record through the save endpoint, and count auditHistory documents, so tests can check that each
 * write is audited once.
 */
package com.zallavia.mt.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.zallavia.cloud.security.service.AuthorizationService;
import com.zallavia.cloud.security.service.LicenseService;
import com.zallavia.cloud.security.to.CloudLicenseTo;
import com.zallavia.pcbd.dao.PersonDao;
import com.zallavia.pcbd.dao.UserDao;
import com.zallavia.pcbd.domain.AdCredentials;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.User;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@AutoConfigureMockMvc
class MigrationToolControllerTest {

	/**
	 * Every saved record uses this userDn, so deletes and assertions refer to it.
	 */
	private static final String BIND_DN = "CN=svc-migration,OU=Service,DC=corp,DC=example,DC=com";
	private static final MongoServer MONGO = new MongoServer(new MemoryBackend());
	private static InMemoryDirectoryServer directory;

	@Autowired
	private MockMvc mockMvc;
	@Autowired
	private MongoTemplate mongoTemplate;
	@Autowired
	private PersonDao personDao;
	@Autowired
	private UserDao userDao;
	@Autowired
	private MigrationToolController controller;
	@MockitoBean
	private LicenseService licenseService;

	@DynamicPropertySource
	static void mongo(DynamicPropertyRegistry registry) {
		// Binds the Mongo server to a free port and points Spring at database migrationtool there.
		String uri = MONGO.bindAndGetConnectionString() + "/migrationtool";
		registry.add("spring.data.mongodb.uri", () -> uri);
	}

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("DC=corp,DC=example,DC=com");
		// A null schema turns off schema checking, so entries with AD attributes such as
		// sAMAccountName and userAccountControl load without definitions.
		config.setSchema(null);
		directory = new InMemoryDirectoryServer(config);
		// true clears existing entries before the import; the path is relative to the working
		// directory.
		directory.importFromLDIF(true, "stubs/ad.ldif");
		// No port is configured, so a free one is chosen; getListenPort reports it.
		directory.startListening();
	}

	@AfterAll
	static void stop() {
		directory.shutDown(true);
		MONGO.shutdownNow();
	}

	@BeforeEach
	void licensedCloud() {
		// Dropping the whole database keeps credentials, users and audit records from earlier
		// tests out; collections are recreated on the next insert.
		mongoTemplate.getDb().drop();
		// 1500 is the one status checkLicense accepts, as checkLicenseMapsStatuses shows; only the
		// name acme is stubbed.
		when(licenseService.validateLicense("acme")).thenReturn(license(1500));
	}

	@Test
	void saveStoresEncryptedPasswordAndAudits() throws Exception {
		saveAd("ldap://localhost:389", "secret");
		AdCredentials stored = personDao.getAllAdCredentials(1).get(0);
		assertEquals(BIND_DN, stored.getUserDn());
		// The password must not be stored as given, and the save must write exactly one audit
		// record.
		assertNotEquals("secret", stored.getAdPassword());
		assertEquals(1, audits());
	}

	@Test
	void loadAllListsDecryptedRecords() throws Exception {
		saveAd("ldap://localhost:389", "secret");
		// The endpoint must give the id as hex text and return the password decrypted to secret.
		mockMvc.perform(as(get("/cloud/acme/ad/load/all/"), "admin-token", "admin")).andExpect(status().isOk())
				.andExpect(jsonPath("$.adElementList[0].id").value(personDao.getAllAdCredentials(1).get(0).getId().toString()))
				.andExpect(jsonPath("$.adElementList[0].adPassword").value("secret"));
	}

	@Test
	void loadReturnsRecordForId() throws Exception {
		saveAd("ldap://localhost:389", "secret");
		String id = personDao.getAllAdCredentials(1).get(0).getId().toString();
		mockMvc.perform(as(get("/cloud/acme/ad/load/"), "admin-token", "admin").header("id", id)).andExpect(status().isOk())
				.andExpect(jsonPath("$.adElement.userDn").value(BIND_DN)).andExpect(jsonPath("$.adElement.adPassword").value("secret"));
		// Without the id header, load answers 400.
		mockMvc.perform(as(get("/cloud/acme/ad/load/"), "admin-token", "admin")).andExpect(status().isBadRequest());
	}

	@Test
	void editChangesRecordAndAudits() throws Exception {
		saveAd("ldap://localhost:389", "secret");
		String id = personDao.getAllAdCredentials(1).get(0).getId().toString();
		// Editing with the stored id must update in place, keeping one record with the same id.
		// The audit count of 2 is save plus edit.
		mockMvc.perform(as(post("/cloud/acme/ad/edit"), "admin-token", "admin").content(adJson(id, "ldap://localhost:636", "changed")))
				.andExpect(status().isOk());
		AdCredentials edited = personDao.getAllAdCredentials(1).get(0);
		assertEquals("ldap://localhost:636", edited.getAdUrl());
		assertEquals(id, edited.getId().toString());
		assertEquals(2, audits());
		// An edit body without an id answers 400.
		mockMvc.perform(as(post("/cloud/acme/ad/edit"), "admin-token", "admin").content(adJson(null, "ldap://x", "p")))
				.andExpect(status().isBadRequest());
	}

	@Test
	void deleteRemovesRecordAndAudits() throws Exception {
		saveAd("ldap://localhost:389", "secret");
		mockMvc.perform(as(delete("/cloud/acme/ad/delete/"), "admin-token", "admin").header("userDn", BIND_DN))
				.andExpect(status().isOk());
		assertTrue(personDao.getAllAdCredentials(1).isEmpty());
		// Two audit records: save plus delete.
		assertEquals(2, audits());
	}

	@Test
	void nonAdminIsForbiddenAndUnlistedOrOtherLoginTokenUnauthorized() throws Exception {
		// Walks all six routes of adRoute. user-token must belong to a non-admin jane, giving 403,
		// while an unlisted token gives 401. A listed admin token sent with another userName makes
		// validateToken return 1, which maps to 401. None of these may write an audit record.
		for (int i = 0; i < 6; i++) {
			mockMvc.perform(as(adRoute(i), "user-token", "jane")).andExpect(status().isForbidden());
			mockMvc.perform(as(adRoute(i), "no-such-token", "admin")).andExpect(status().isUnauthorized());
			mockMvc.perform(as(adRoute(i), "admin-token", "jane")).andExpect(status().isUnauthorized());
		}
		assertEquals(0, audits());
	}

	@Test
	void checkLicenseMapsStatuses() {
		// Pairs of licence status and expected HTTP status; 1599 stands for any unlisted code and
		// gives 400, as does a null licence.
		int[][] statuses = { { 1501, 416 }, { 1502, 418 }, { 1503, 417 }, { 1504, 419 }, { 1509, 401 }, { 1520, 420 },
				{ 1521, 421 }, { 1522, 423 }, { 1525, 403 }, { 1599, 400 } };
		for (int[] status : statuses) {
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertFalse(controller.checkLicense(license(status[0]), response));
			assertEquals(status[1], response.getStatus());
		}
		assertTrue(controller.checkLicense(license(1500), new MockHttpServletResponse()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		assertFalse(controller.checkLicense(null, response));
		assertEquals(400, response.getStatus());
	}

	@Test
	void performAuthorizationMapsStatuses() {
		// Built with new instead of taken from the context, so the Mockito mock is put in by
		// reflection; the field name must match the controller's field.
		MigrationToolController unit = new MigrationToolController();
		AuthorizationService authorizationService = mock(AuthorizationService.class);
		ReflectionTestUtils.setField(unit, "authorizationService", authorizationService);
		// Pairs of validateToken result and expected HTTP status; the unlisted 9 gives 401, and
		// only 0 passes.
		int[][] statuses = { { 1, 401 }, { 2, 421 }, { 3, 424 }, { 4, 420 }, { 9, 401 } };
		for (int[] status : statuses) {
			when(authorizationService.validateToken(anyInt(), any(), any(), any())).thenReturn(status[0]);
			MockHttpServletResponse response = new MockHttpServletResponse();
			assertFalse(unit.performAuthorization(1, "acme", "t", response, "u"));
			assertEquals(status[1], response.getStatus());
		}
		when(authorizationService.validateToken(anyInt(), any(), any(), any())).thenReturn(0);
		assertTrue(unit.performAuthorization(1, "acme", "t", new MockHttpServletResponse(), "u"));
	}

	@Test
	void ldapUsersListsMigratableUsers() throws Exception {
		// Points at the in-memory directory's actual port; the password must be the one the
		// directory accepts for BIND_DN.
		saveAd("ldap://localhost:" + directory.getListenPort(), "Bind-Pass1");
		// erin is stored as an existing cloud-1 user before the lookup. Asking for alice, the
		// group Sales Team and nobody must yield exactly two entries, alice then bob, with the
		// groupName header echoing Sales Team.
		User erin = new User();
		erin.setUserName("erin");
		erin.setEmailId("erin@corp.example.com");
		userDao.saveUser(1, erin);
		mockMvc.perform(ldapUsers("alice", "Sales Team", "nobody")).andExpect(status().isOk())
				.andExpect(header().string("groupName", "Sales Team"))
				.andExpect(jsonPath("$.ldapUserElementList.length()").value(2))
				.andExpect(jsonPath("$.ldapUserElementList[0].userName").value("alice"))
				.andExpect(jsonPath("$.ldapUserElementList[0].emailId").value("alice@corp.example.com"))
				.andExpect(jsonPath("$.ldapUserElementList[0].organizationUnit").value("Staff"))
				.andExpect(jsonPath("$.ldapUserElementList[0].accountStatus").value(true))
				.andExpect(jsonPath("$.ldapUserElementList[0].location").value("Berlin"))
				.andExpect(jsonPath("$.ldapUserElementList[0].department").value("Finance"))
				.andExpect(jsonPath("$.ldapUserElementList[0].displayName").value("Alice Archer"))
				.andExpect(jsonPath("$.ldapUserElementList[1].userName").value("bob"));
	}

	@Test
	void ldapUsersErrorPaths() throws Exception {
		// Before any credential is saved, the database is empty, and the lookup answers 412.
		mockMvc.perform(ldapUsers("alice")).andExpect(status().isPreconditionFailed());

		int closedPort;
		// Port 0 gets a free port that is released at once, so the bind most likely finds nothing
		// listening: 503 with header AD_Unrechable.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		saveAd("ldap://localhost:" + closedPort, "Bind-Pass1");
		mockMvc.perform(ldapUsers("alice")).andExpect(status().isServiceUnavailable()).andExpect(header().string("AD_Unrechable", "true"));

		// Dropping first makes the wrong-password record the only one, since PersonDao binds with
		// cloud 1's first record.
		mongoTemplate.getDb().drop();
		saveAd("ldap://localhost:" + directory.getListenPort(), "wrong");
		// A refused bind answers 417 with header AD_Unauthorized.
		mockMvc.perform(ldapUsers("alice")).andExpect(status().isExpectationFailed()).andExpect(header().string("AD_Unauthorized", "true"));
	}

	/**
	 * Posts as admin and requires 200, so each call also adds one audit record.
	 */
	private void saveAd(String adUrl, String password) throws Exception {
		mockMvc.perform(as(post("/cloud/acme/ad/save/"), "admin-token", "admin").content(adJson(null, adUrl, password)))
				.andExpect(status().isOk());
	}

	private MockHttpServletRequestBuilder adRoute(int route) {
		// 24 hex digits form a valid ObjectId that need not exist, since only authorisation is
		// checked.
		String id = "5f0c6c7e8b3e4a1d2c3b4a59";
		// Indexes 0 to 5 are save, load all, load, edit, delete and ldap users, so callers must
		// keep route below 6. Builders are made fresh on each call because as() adds headers to
		// them.
		MockHttpServletRequestBuilder[] routes = { post("/cloud/acme/ad/save/").content(adJson(null, "ldap://x", "p")),
				get("/cloud/acme/ad/load/all/"), get("/cloud/acme/ad/load/").header("id", id),
				post("/cloud/acme/ad/edit").content(adJson(id, "ldap://x", "p")), delete("/cloud/acme/ad/delete/").header("userDn", BIND_DN),
				post("/cloud/acme/ldap/users").content("{\"ldapUserNames\":[\"alice\"]}") };
		return routes[route];
	}

	private MockHttpServletRequestBuilder ldapUsers(String... names) {
		// For example, ("alice","bob") gives {"ldapUserNames":["alice","bob"]}; quotes inside
		// names are not escaped.
		return as(post("/cloud/acme/ldap/users"), "admin-token", "admin")
				.content("{\"ldapUserNames\":[\"" + String.join("\",\"", names) + "\"]}");
	}

	private MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, String token, String userName) {
		// The userName header carries the Base64 of the name's bytes, e.g. admin becomes YWRtaW4=.
		return request.contentType("application/json").header("token", token)
				.header("userName", Base64.getEncoder().encodeToString(userName.getBytes()));
	}

	private String adJson(String id, String adUrl, String password) {
		// The id key is left out when id is null, so save creates a new id and edit answers 400.
		return "{" + (id == null ? "" : "\"id\":\"" + id + "\",") + "\"userDn\":\"" + BIND_DN + "\",\"adPassword\":\"" + password
				+ "\",\"adBase\":\"DC=corp,DC=example,DC=com\",\"adUrl\":\"" + adUrl + "\"}";
	}

	private long audits() {
		// Counts every document in auditHistory.
		return mongoTemplate.count(new Query(), "auditHistory");
	}

	/**
	 * Licence for cloud 1, acme, with the given status.
	 */
	private static CloudLicenseTo license(int status) {
		Cloud cloud = new Cloud();
		cloud.setCloudId(1);
		cloud.setCloudName("acme");
		CloudLicenseTo license = new CloudLicenseTo();
		license.setCloud(cloud);
		license.setCloudLicenseStatus(status);
		return license;
	}
}
