/*
 * Three lower-case constants that name upstream load-balancing strategies.
 */
package com.torrerio.icloud.commontypes;

public enum NginxStrategy {
    round_robin, ip_hash, least_conn
}
