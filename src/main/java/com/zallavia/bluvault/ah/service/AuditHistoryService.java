/*
 * Writes one audit event per call: the arguments become fields of a BSON Document, which the
 * injected MongoTemplate inserts into the auditHistory collection.
 */
package com.zallavia.bluvault.ah.service;

import org.bson.Document;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class AuditHistoryService {

	@Autowired
	private MongoTemplate mongoTemplate;

	public void saveStatisticToDatabase(int cloudId, String cloudName, String action, String userName, String objectName,
			String accessedFrom, long time, int actionType) {
		Document statistic = new Document("cloudId", cloudId).append("cloudName", cloudName).append("action", action)
				.append("userName", userName).append("objectName", objectName).append("accessedFrom", accessedFrom)
				.append("time", time).append("actionType", actionType);
		// insert always adds a new document with a generated _id, so identical calls store
		// duplicates; null strings are kept as null fields.
		mongoTemplate.insert(statistic, "auditHistory");
	}
}
