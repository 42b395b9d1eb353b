/*
 * Factory for the file client's progress jobs: it picks the Progress subclass for a ProgressType
 * and converts BaseFile entries to local File objects by absolute path where a local job needs
 * them. It checks FTP user permission before FTP delete and upload jobs. It also resolves the
 * localized strings that the jobs use for titles and messages, from the language resources merged
 * when the class loads.
 */
package com.hh.frame.file_client.fileProgress.progress;

import com.hh.frame.file_client.BaseFile;
import com.hh.frame.file_client.FtpFile;
import com.hh.frame.file_client.IFile;
import com.hh.frame.file_client.SFtpFile;
import com.hh.frame.file_client.fileProgress.IProgress;
import com.hh.frame.file_client.fileProgress.ProgressType;
import com.hh.frame.lang.LangMgr;
import com.hh.frame.lang.LangUtil;
import com.hh.frame.swingui.view.ftpserver.config.FtpUserConfig;
import com.hh.frame.swingui.view.tab_files.compress.ComFormatType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ftplet.User;

public class ProgressUtil {
    /**
     * Language domain under which this class's resources are merged and looked up.
     */
    private static final String DOMAIN_NAME = ProgressUtil.class.getName();

    static {
        LangMgr.merge(DOMAIN_NAME, LangUtil.loadLangRes(ProgressUtil.class));

    }

    /**
     * Looks up the file's user on its FTP server by username and reports that user's write
     * permission; delete and upload both use this check.
     */
    public static boolean hasPermission(FtpFile ftpFile) {
        String userName = ftpFile.getUsername();
        User user = ftpFile.getServer().getUserManager().getUserByName(userName);
        return new FtpUserConfig(user).isWritePermission();
    }

    public static IProgress getCompressProgress(File src, File dest, ComFormatType type) throws Exception {
        return new Compress(src, dest, type);
    }

    public static IProgress getUnCompressProgress(File src, File dest, ComFormatType type) throws Exception {
        return new UnCompress(src, dest, type);
    }

    /**
     * Chooses the delete job for type. ftp_delete reads the first entry, so bs must be non-empty,
     * and the permission is checked for that entry's user only.
     */
    public static IProgress getDeleteProgress(List<BaseFile> bs, ProgressType type) throws Exception {
        switch (type) {
            case ftp_delete:
                FtpFile ftpFile = (FtpFile) bs.get(0).getIfile();
                String userName = ftpFile.getUsername();
                if (hasPermission(ftpFile)) {
                    return new FtpFileDelete(bs);
                } else {
                    throw new Exception(userName + " has no delete permission");
                }
            case local_delete:
                List<File> files = new ArrayList<>();
                bs.forEach(b -> files.add(new File(b.getAbsolutePath())));
                return new LocalFileDelete(files);
            case sftp_delete:
                return new SftpFileDelete(bs);
            default:
                throw new Exception("unsupport delete progress type:" + type.name());

        }
    }

    /**
     * Chooses the copy, move, upload or download job for type, with f as the destination folder;
     * bs must be non-empty. Local sources are passed as Files and remote ones as BaseFiles, and
     * f's path becomes the target path, or a local File for downloads.
     */
    public static IProgress toCopyOrMoveProgress(List<BaseFile> bs, IFile f, ProgressType type) throws Exception {
        if (bs == null || bs.isEmpty()) {
            throw new Exception(" Parameter should not be null or empty ");
        }
        switch (type) {
            case sftp_copy:
                return new SftpFileCopy(bs, f.getPath());
            case sftp_upload:
                List<File> uploadFiles = new ArrayList<>();
                bs.forEach(b -> uploadFiles.add(new File(b.getAbsolutePath())));
                // The upload runs on the destination's SSH connection, so f must be an SFtpFile.
                return new SftpFileUpload(uploadFiles, ((SFtpFile) f).getTool(), f.getPath());
            case sftp_download:
                return new SftpFileDownload(bs, new File(f.getPath()));
            case ftp_upload:
                FtpFile ftpFile = (FtpFile) f;
                String userName = ftpFile.getUsername();
                // The permission is checked for the destination server's user.
                if (hasPermission(ftpFile)) {
                    List<File> ftpUploadFiles = new ArrayList<>();
                    bs.forEach(b -> ftpUploadFiles.add(new File(b.getAbsolutePath())));
                    return new FtpFileUpload(ftpFile, ftpUploadFiles, f.getPath());
                } else {
                    throw new Exception(userName + " has no write permission");
                }
            case ftp_download:
                return new FtpFileDownload(bs, new File(f.getPath()));
            case ftp_copy:
                return new FtpFileCopy(bs, f.getPath());
            case local_copy:
                List<File> copyFiles = new ArrayList<>();
                bs.forEach(b -> copyFiles.add(new File(b.getAbsolutePath())));
                return new LocalFileCopy(copyFiles, new File(f.getPath()));
            case local_move:
                List<File> moveFiles = new ArrayList<>();
                bs.forEach(b -> moveFiles.add(new File(b.getAbsolutePath())));
                return new LocalFileMove(moveFiles, new File(f.getPath()));
            default:
                throw new Exception("unsupport progress type:" + type.name());
        }
    }

    /**
     * Returns the text for key in this class's language domain.
     */
    public static String getLang(String key) {
        return LangMgr.getValue(DOMAIN_NAME, key);
    }
}
