/*
 * Registered as a Spring repository bean but declares no members.
 */
package com.zallavia.pcbd.dao;

import org.springframework.stereotype.Repository;

@Repository
public class ComputerDao {
}
