/*
 * JUnit tests that drive local copy, delete, move, compress and uncompress jobs through
 * ProgressUtil and handler, between a source folder and a destination folder. Every test except
 * delete regenerates the source tree before it runs. Delete only lists what dest already holds, so
 * it has files to remove only when an earlier test left some there.
 */
package com.hh.frame.file_client.fileProgress.progress.test;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.HHFileUtil;
import com.hh.frame.file_client.IFile;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.file_client.fileProgress.progress.ProgressUtil;
import com.hh.frame.swingui.view.tab_files.compress.ComFormatType;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class LocalTest extends AbsTest {
	/**
	 * Both folders can be set with -Dlocal.src and -Dlocal.dest; the defaults are Windows paths.
	 */
	private static String src = System.getProperty("local.src", "D:\\test");
	private static String dest = System.getProperty("local.dest", "D:\\test3");
	
	@Test
	public void localTest1_copy() throws Exception {
		File f = new File(src);//创建源
		cleanOrCreateDirectory(f);//创建或清空源
		genFilesInTestDir(f);//随机填充源
		
		File dir = new File(dest);
		cleanOrCreateDirectory(dir);//创建或清空
		
		IFile iFile = HHFileUtil.newLocalFile(dir);//目的地文件集合
		List<BaseFile> bs = HHFileUtil.newLocalFile(f).ls();//文件集合
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(bs,iFile,ProgressType.local_copy);
		
		handler(progress);//拷贝
	}
	
	@Test
	public void localTest2_delete() throws Exception {
		File dir = new File(dest);
		List<BaseFile> bs = HHFileUtil.newLocalFile(dir).ls();//文件集合
		IProgress progress = ProgressUtil.getDeleteProgress(bs, ProgressType.local_delete);
		handler(progress);//删除
	}
	
	
	
	@Test
	public void localTest3_move() throws Exception {
		File f = new File(src);//创建源
		genFilesInTestDir(f);//随机填充源
		File dir = new File(dest);
		// dest is removed and remade so the move lands in an empty folder.
		if(dir.exists())FileUtils.forceDelete(dir);
		dir.mkdir();//删除并创建目的地
		IFile iFile = HHFileUtil.newLocalFile(dir);//目的地文件集合
		List<BaseFile> bs = HHFileUtil.newLocalFile(f).ls();//文件集合
		IProgress progress = ProgressUtil.toCopyOrMoveProgress(bs,iFile,ProgressType.local_move);
		handler(progress);//移动
	}
	
	@Test
	public void localTest4_compress() throws Exception {
		File f = new File(src);//创建源
		genFilesInTestDir(f);//随机填充源
		File dir = new File(dest);
		if(dir.exists())FileUtils.forceDelete(dir);
		dir.mkdir();
		// The archive is named after the source folder plus the zip suffix and is placed inside
		// dest.
		File destFile = new File(dir, f.getName()+ComFormatType.zip.getSuffix());
		IProgress progress = ProgressUtil.getCompressProgress(f,destFile,ComFormatType.zip);
		handler(progress);//压缩
	}
	
	@Test
	public void localTest5_uncompress() throws Exception {
		File f = new File(src);//创建源
		genFilesInTestDir(f);//随机填充源
		File dir = new File(dest);
		if(dir.exists())FileUtils.forceDelete(dir);
		dir.mkdir();
		File destFile = new File(dir, f.getName()+ComFormatType.zip.getSuffix());
		IProgress progress = ProgressUtil.getCompressProgress(f,destFile,ComFormatType.zip);
		handler(progress);//压缩
		
		// An existing unpack folder is deleted and not recreated, while a missing one is created,
		// so the unpack starts without earlier content there.
		File destUncompress = new File(dir, f.getName());
		if(destUncompress.exists())FileUtils.forceDelete(destUncompress);
		else destUncompress.mkdirs();
		// Unpacks the archive just written by the compress step; if compressing recorded an error,
		// handler has already thrown and this line is not reached.
		IProgress uncompress = ProgressUtil.getUnCompressProgress(destFile,destUncompress,ComFormatType.zip);
		handler(uncompress);//解压
	}
}
