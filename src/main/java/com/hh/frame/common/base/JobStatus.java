package com.hh.frame.common.base;

/**
 * Life cycle of a job: created, started, ended (whether it succeeded, failed or was stopped).
 */
public enum JobStatus {
	PREPARE, RUNNING, DONE
}
