/*
 * Declares operations for authenticating users, looking up people by name, email or group, and
 * managing directory records of type AdElement. The record operations take an int cloudId first,
 * which selects the cloud they apply to. Records can be fetched by user DN or by id, and are
 * deleted by user DN.
 */
package com.zallavia.mt.service;

import com.zallavia.paracloud.element.AdElement;
import com.zallavia.pcbd.domain.Cloud;
import com.zallavia.pcbd.domain.Person;
import com.zallavia.pcbd.domain.User;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

public interface LdapService {

	/**
	 * Returns an untyped Object array, so callers must know the element order and types that the
	 * implementation puts in it.
	 */
	public Object[] authenticate(String userName, String password);

	public Person getPerson(String username);

	public List<Person> findUsersInGroup(String group);

	public List<String> checkIfEmailIsValidOrNot(List<String> emails);

	public User getUserByName(int cloudId, String name);

	public List<Person> searchUsersByEmail(String searchTerm);

	public void saveAD(int cloudId, AdElement adElement);

	public AdElement getADForUserDN(int cloudId,String userDN);
	
	public List<AdElement> getAllAdCredentials(int cloudId);

	public void deleteADCredential(int cloudId,String userDN);

	public boolean authenticateUsrInAdfs(String userName, String pwd);

	public void editAD(int cloudId,AdElement adElement);

	/**
	 * Takes the AD id as a String.
	 */
	public AdElement getADForId(int cloudId,String adId);

	/**
	 * Returns nothing, so any outcome reaches the caller only through the servlet response; the
	 * portal variant below also returns a boolean.
	 */
	public void checkAdConnection(int cloudId, HttpServletResponse httpServletResponse);

	public boolean checkAdConnectionPortal(int cloudId, HttpServletResponse httpServletResponse);

	public boolean checkPersonAlreadyExist(String userName, String email);

	public Person getUserByEmail(String email);
	
	public void autoMigrateUsersFormAD(Cloud cloud);
	
	public Person getPersonByUserName(String userName);
	
	public Person getPersonByUserNameForSync(String userName);

}
