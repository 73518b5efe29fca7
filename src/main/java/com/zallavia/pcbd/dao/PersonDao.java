/*
 * Keeps AD connection records per cloud in MongoDB and runs Active Directory lookups over JNDI.
 * Each lookup goes through inDirectory, which binds with cloud 1's first record, hands the open
 * context to a callback and closes it afterwards, so each public call uses its own connection.
 * Search results become Person objects through toPerson, and NamingExceptions leave as
 * BaseException.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.helper.exceptions.BaseException;
import com.zallavia.mt.service.impl.LdapServiceImpl;
import com.zallavia.pcbd.domain.AdCredentials;
import com.zallavia.pcbd.domain.Person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Repository;

/**
 * The AD credential records of each cloud in MongoDB, and the Active Directory lookups, which bind with
 * the credentials stored for cloud 1.
 */
@Repository
public class PersonDao {
	private static Logger logger = LoggerFactory.getLogger(PersonDao.class);

	private static final String ACCOUNT_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
	private static final String GROUP_FILTER = "(&(objectClass=group)(cn={0}))";
	private static final String EMAIL_FILTER = "(&(objectClass=user)(mail={0}))";
	/**
	 * {0} is filled from the filterArgs given to DirContext.search, which escapes special
	 * characters. The wildcards come from the filter itself, so the term corp matches any mail
	 * containing corp, and a * inside the term matches only a literal *.
	 */
	private static final String EMAIL_SEARCH_FILTER = "(&(objectClass=user)(mail=*{0}*))";
	private static final String WITH_EMAIL_FILTER = "(&(objectClass=user)(mail=*))";
	/**
	 * Bit 0x2 of AD's userAccountControl marks a disabled account: 512 is enabled, 514 (512 + 2)
	 * is disabled.
	 */
	private static final int ACCOUNT_DISABLED = 2;

	@Autowired
	private MongoTemplate mongoTemplate;

	public void saveAD(int cloudId, AdCredentials adCredentials) {
		// insert fails when a document with the same id exists; with a null id MongoDB assigns a
		// new ObjectId.
		mongoTemplate.insert(adCredentials, adCollection(cloudId));
	}

	public void editAD(int cloudId, AdCredentials adCredentials) {
		// save replaces the document with the same id, or inserts one when none matches or the id
		// is null.
		mongoTemplate.save(adCredentials, adCollection(cloudId));
	}

	public AdCredentials getADForUserDN(int cloudId, String userDn) {
		return mongoTemplate.findOne(query(where("userDn").is(userDn)), AdCredentials.class, adCollection(cloudId));
	}

	public AdCredentials getADForId(int cloudId, ObjectId id) {
		return mongoTemplate.findById(id, AdCredentials.class, adCollection(cloudId));
	}

	public List<AdCredentials> getAllAdCredentials(int cloudId) {
		return mongoTemplate.findAll(AdCredentials.class, adCollection(cloudId));
	}

	public void deleteADCredential(int cloudId, String userDn) {
		// Removes every record with that userDn; nothing happens when none match.
		mongoTemplate.remove(query(where("userDn").is(userDn)), adCollection(cloudId));
	}

	private String adCollection(int cloudId) {
		return "adCredentials_" + cloudId;
	}

	/**
	 * A bind as the user; answered like the azure authentication: [0] authenticated, [1] licence flag.
	 */
	public Object[] authenticate(String userName, String password) {
		boolean authenticated = false;
		// Finds the account's full DN with the stored service credentials. Connection or
		// credential failures in this step propagate as BaseException instead of giving false.
		String userDn = inDirectory((context, base) -> {
			List<SearchResult> found = search(context, base, ACCOUNT_FILTER, userName);
			return found.isEmpty() ? null : found.get(0).getNameInNamespace();
		});
		// An empty password is refused, because an LDAP simple bind with a DN and no password is
		// an unauthenticated bind that servers may accept.
		if (userDn != null && StringUtils.isNotEmpty(password)) {
			try {
				// The bind itself is the check: the user's DN and plain password against cloud 1's
				// URL. The context is closed at once.
				connect(getAllAdCredentials(1).get(0).getAdUrl(), userDn, password).close();
				authenticated = true;
			} catch (BaseException | NamingException e) {
				// A refused bind, wrapped by connect, or a failing close only leaves authenticated
				// false.
				logger.debug("AD bind refused for " + userName + " : " + e.getMessage());
			}
		}
		return new Object[] { authenticated, "" };
	}

	public Person getPerson(String userName) {
		return first(searchPersons(ACCOUNT_FILTER, userName));
	}

	public Person getPersonByEmail(String email) {
		return first(searchPersons(EMAIL_FILTER, email));
	}

	public List<Person> searchPersonByEmail(String searchTerm) {
		return searchPersons(EMAIL_SEARCH_FILTER, searchTerm);
	}

	public List<Person> getAllPersons() {
		// The filter has no {0}, so no arguments are passed; only users with some mail attribute
		// are returned.
		return searchPersons(WITH_EMAIL_FILTER);
	}

	/**
	 * Each address opens its own directory connection through getPersonByEmail. Input order and
	 * duplicates are kept, and an empty list opens no connection.
	 */
	public List<String> checkIfEmailIsValidOrNot(List<String> emails) {
		List<String> validEmails = new ArrayList<>();
		for (String email : emails) {
			if (getPersonByEmail(email) != null) {
				validEmails.add(email);
			}
		}
		return validEmails;
	}

	public List<Person> findUsersInGroup(String groupName) {
		return inDirectory((context, base) -> {
			List<Person> persons = new ArrayList<>();
			// Each member value is a DN, read back with a separate getAttributes lookup on the
			// same connection. Members are not filtered by objectClass, so every listed entry
			// becomes a Person, group or not; a group with no member attribute adds nothing.
			for (SearchResult group : search(context, base, GROUP_FILTER, groupName)) {
				Attribute members = group.getAttributes().get("member");
				for (int i = 0; members != null && i < members.size(); i++) {
					LdapName memberDn = new LdapName((String) members.get(i));
					persons.add(toPerson(memberDn, context.getAttributes(memberDn)));
				}
			}
			return persons;
		});
	}

	private List<Person> searchPersons(String filter, Object... filterArgs) {
		return inDirectory((context, base) -> {
			List<Person> persons = new ArrayList<>();
			for (SearchResult result : search(context, base, filter, filterArgs)) {
				// getNameInNamespace gives the full DN, from which toPerson takes the OU.
				persons.add(toPerson(new LdapName(result.getNameInNamespace()), result.getAttributes()));
			}
			return persons;
		});
	}

	private List<SearchResult> search(DirContext context, String base, String filter, Object... filterArgs)
			throws NamingException {
		SearchControls controls = new SearchControls();
		// SUBTREE_SCOPE searches everything below base; Collections.list reads all results before
		// the caller loops.
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		return Collections.list(context.search(base, filter, filterArgs, controls));
	}

	private <T> T inDirectory(DirectoryCall<T> call) {
		List<AdCredentials> credentials = getAllAdCredentials(1);
		if (credentials.isEmpty()) {
			throw new BaseException("No AD credentials saved for cloud 1", null);
		}
		AdCredentials adCredentials = credentials.get(0);
		DirContext context = connect(adCredentials.getAdUrl(), adCredentials.getUserDn(),
				LdapServiceImpl.decrypt(adCredentials.getAdPassword()));
		try {
			return call.run(context, adCredentials.getAdBase());
		} catch (NamingException e) {
			throw directoryException(e);
		} finally {
			try {
				// Closing in finally releases the connection on success and on failure. A close
				// error is only logged and does not replace the result.
				context.close();
			} catch (NamingException e) {
				logger.debug("Failed to close the AD connection : " + e.getMessage());
			}
		}
	}

	private DirContext connect(String url, String userDn, String password) {
		Hashtable<String, String> environment = new Hashtable<>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, url);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, userDn);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// With the LDAP provider, building the context performs the simple bind, so a wrong
			// password or an unreachable server fails here.
			return new InitialDirContext(environment);
		} catch (NamingException e) {
			throw directoryException(e);
		}
	}

	private BaseException directoryException(NamingException e) {
		// CommunicationException covers an unreachable server and AuthenticationException a
		// refused bind. All three results are BaseException, told apart by message prefix and
		// cause.
		if (e instanceof CommunicationException) {
			return new BaseException("AD Communiation Exception : " + e.getMessage(), e);
		}
		if (e instanceof AuthenticationException) {
			return new BaseException("AD Authentication Exception : " + e.getMessage(), e);
		}
		return new BaseException("AD lookup failed : " + e.getMessage(), e);
	}

	private Person toPerson(LdapName dn, Attributes attributes) throws NamingException {
		Person person = new Person();
		person.setFullName(value(attributes, "sAMAccountName"));
		person.setEmailId(value(attributes, "mail"));
		// getRdns runs from the rightmost RDN to the leftmost, so the last OU seen, the innermost,
		// wins: CN=a,OU=Staff,OU=Sales,DC=corp yields Staff.
		for (Rdn rdn : dn.getRdns()) {
			if ("OU".equalsIgnoreCase(rdn.getType())) {
				person.setOrganizationalUnit(rdn.getValue().toString());
			}
		}
		String accountControl = value(attributes, "userAccountControl");
		// A missing attribute counts as enabled, and 514 & 2 = 2 gives false. A non-numeric value
		// throws NumberFormatException, which inDirectory does not catch.
		person.setAccountStatus(accountControl == null || (Integer.parseInt(accountControl) & ACCOUNT_DISABLED) == 0);
		person.setLocation(value(attributes, "l"));
		person.setDepartment(value(attributes, "department"));
		person.setDisplayName(value(attributes, "displayName"));
		return person;
	}

	private String value(Attributes attributes, String name) throws NamingException {
		Attribute attribute = attributes.get(name);
		// Only the first value of a multi-valued attribute is kept.
		return attribute == null ? null : attribute.get().toString();
	}

	private Person first(List<Person> persons) {
		return persons.isEmpty() ? null : persons.get(0);
	}

	/**
	 * Callback whose run may throw NamingException, which inDirectory converts.
	 */
	private interface DirectoryCall<T> {
		T run(DirContext context, String base) throws NamingException;
	}
}
