/*
 * Reads and adds users through MongoTemplate, choosing the collection from the cloud id on every
 * call.
 */
package com.zallavia.pcbd.dao;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.zallavia.pcbd.domain.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.stereotype.Repository;

/**
 * The users of each cloud, one collection a cloud.
 */
@Repository
public class UserDao {

	@Autowired
	private MongoTemplate mongoTemplate;

	public User getUserByName(int cloudId, String userName) {
		return mongoTemplate.findOne(query(where("userName").is(userName)), User.class, collection(cloudId));
	}

	public User getUserByNameOrEmail(int cloudId, String userName, String emailId) {
		// Matches a user whose userName or emailId equals the given value, and returns the first
		// match or null. In MongoDB, a null value also matches documents that lack that field.
		Criteria nameOrEmail = new Criteria().orOperator(where("userName").is(userName), where("emailId").is(emailId));
		return mongoTemplate.findOne(query(nameOrEmail), User.class, collection(cloudId));
	}

	public void saveUser(int cloudId, User user) {
		// insert adds a new document; nothing here stops two users of a cloud from sharing a
		// userName.
		mongoTemplate.insert(user, collection(cloudId));
	}

	private String collection(int cloudId) {
		// For example, cloud 1 gives users_1.
		return "users_" + cloudId;
	}
}
