/*
 * Shared helpers for the progress tests. Folders are prepared and filled with random files.
 * handler starts an IProgress, prints its info every second until it is DONE, and turns a recorded
 * error message into a test failure.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.RandomUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.file_client.fileProgress.IProgress;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class AbsTest {
	/**
	 * 清空或建立目录
	 */
	void cleanOrCreateDirectory(File f) throws IOException {
		// forceDelete removes the whole tree, so mkdirs recreates the folder empty.
		if(f.exists())FileUtils.forceDelete(f);
		f.mkdirs();
	}

	void handler(IProgress pro) throws Exception {
		pro.process();
		while(pro.getStatus()!=JobStatus.DONE) {
			if(pro.getInfo().isPreparing()) {
				System.out.println("待处理文件查找计数中。。。");
				SleepUtil.sleep1000();
				continue;
			}
			System.out.println(pro.getInfo().toString());
			SleepUtil.sleep1000();
		}
		System.out.println(pro.getInfo().toString());
		// A blank last error message counts as success; anything else fails the test.
		if(!StringUtils.isBlank(pro.getLogBean().getLastErrMsg())) {
			throw new Exception(pro.getLogBean().getLastErrMsg());
		}
	}

	void genFilesInTestDir(File f) throws IOException {
		if(!f.exists())FileUtils.forceMkdir(f);
		// When f exists as a plain file rather than a folder, nothing is generated.
		if(f.isDirectory()) {
			FileUtils.cleanDirectory(f);
			// Builds 13 entries directly under f: 10 text files, 2 empty folders, and one folder
			// holding 100 text files. That makes 113 entries in all when no random name repeats.
			for (int i = 0; i < 10; i++) {
				File randomFile = new File(f, RandomUtil.getEnStr(10)+".txt");
				randomFile.createNewFile();
				FileUtils.writeStringToFile(randomFile, RandomUtil.getHexString(50),"utf-8");
			}
			
			for (int i = 0; i < 2; i++) {
				File randomFile = new File(f, RandomUtil.getEnStr(10));
				randomFile.mkdir();
			}
			File randomFile = new File(f, RandomUtil.getEnStr(10));
			randomFile.mkdir();
			for (int i = 0; i < 100; i++) {
				File file = new File(randomFile, RandomUtil.getEnStr(10)+".txt");
				file.createNewFile();
				FileUtils.writeStringToFile(file, RandomUtil.getHexString(50),"utf-8");
			}
		}
	}
	
}
