/*
 * Downloads a push message's file into a directory chosen by the message's type, blocking the
 * constructing thread until the file is verified, fails for good, or is cancelled. The constructor
 * starts a progress handler on the main looper and then loops over calls to download. It maps each
 * integer result to a retry, a short sleep, success, or an onFailed code. download either rechecks
 * a file already on disk, fetches the whole file, or resumes a partial one. The Bundle passed in
 * holds, per URL, the full length of an unfinished download, and that entry decides which path
 * runs; the progress counters and the cancelled flag are fields of this runner, which the handler
 * is given.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

import cn.jpush.android.DownloadException;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.zip.CryptoUtils;
import cn.jpush.android.zip.FileChecker;
import cn.jpush.android.zip.Logger;
import cn.jpush.android.zip.PathUtils;

public final class DownloadRunner {
	DownloadProgressHandler handler = null;
	/**
	 * Progress of the running transfer, updated after every 1024-byte chunk; in the resume path
	 * totalBytes is the full recorded length, so both count from the start of the file rather than
	 * from the current request.
	 */
	long bytesDownloaded = 0, totalBytes = 0;
	/**
	 * Bundle from the caller mapping a URL to the full length of its unfinished download; an entry
	 * above zero makes download resume by appending, and it is removed once the file verifies or
	 * the server rejects the resume.
	 */
	private Bundle state;
	/**
	 * Checked before each attempt and inside every copy loop, where it becomes a DownloadException
	 * and result -2; being public it can be set from another thread, and the constructor also sets
	 * it on its terminal exits.
	 */
	public boolean cancelled = false;
	/**
	 * Set only after the string table is built; the constructor fails with code 1 while it is
	 * false.
	 */
	public static boolean ready;
	private static final String[] strings;
	static {
		final String encoded[] = { "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		final String decoded[] = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
		ready = true;
	}

	// XORs each character with a key that repeats every five characters
	private static String decode(String str) {
		char[] chars = str.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 5) {
			case 0:
				key = 15;
				break;
			case 1:
				key = 59;
				break;
			case 2:
				key = 82;
				break;
			case 3:
				key = 84;
				break;
			default:
				key = 126;
				break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		// Interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Runs the whole download synchronously, so it blocks its thread through network I/O and
	 * three-second sleeps. Results from download are handled as: 1 finishes, 2 (a mismatching file
	 * was deleted) is retried at most three times, -1 or 0 sleeps and retries, -3 fails with code
	 * 3, and anything else fails with code 2. Each attempt spends one remainingRetries, and
	 * reaching zero also fails with code 2.
	 */
	public DownloadRunner(Context context, PushMessage pushMessage,
			Bundle bundle, DownloadListener callback, int downloadResume) {
		Logger.verbose();
		cancelled = false;
		state = bundle;
		handler = new DownloadProgressHandler(this, context.getMainLooper(), callback);
		// Schedules the handler's first message after TICK_MS on the main looper; the exit paths
		// below clear it with removeCallbacksAndMessages so it stops once the runner is done.
		handler.sendEmptyMessageDelayed(0, DownloadProgressHandler.TICK_MS);
		int retry = 0;
		do {
			if (!ready) {
				Logger.debug();
				handler.removeCallbacksAndMessages(null);
				cancelled = true;
				callback.onFailed(1);
				return;
			}
			if (cancelled) {
				Logger.debug();
				handler.removeCallbacksAndMessages(null);
				callback.onFailed(1);
				return;
			}
			// Checked before download is called, so a message whose budget is spent never makes a
			// request; with a null callback it returns without clearing the handler.
			if (pushMessage.remainingRetries == 0) {
				Logger.warn();
				if (callback != null) {
					cancelled = true;
					DownloadService.downloadQueue.remove(pushMessage);
					handler.removeCallbacksAndMessages(null);
					callback.onFailed(2);
				}
				return;
			}
			// retry counts only result 2, the integrity failures; network errors and result 0 loop
			// without it and are bounded by remainingRetries alone.
			if (retry < 3) {
				int result = download(context, callback, pushMessage);
				// -1 means the budget was never set, which happens when download fails before
				// reading a length; getRetryCount(0) gives 11, so after the decrement 10 attempts
				// remain.
				if (-1 == pushMessage.remainingRetries) {
					pushMessage.remainingRetries = getRetryCount(0L);
				}
				// Decremented after every attempt, including one where download has just reset the
				// budget from the file length.
				pushMessage.remainingRetries--;
				if (result == -1) {
					new StringBuilder(strings[1])
							.append(pushMessage.remainingRetries).toString();
					Logger.info();
					// An interrupt during the pause is swallowed and the loop continues.
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
					}
				} else if (result == 0) {
					new StringBuilder(strings[2])
							.append(pushMessage.remainingRetries).toString();
					Logger.info();
					try {
						Thread.sleep(3000L);
					} catch (InterruptedException e) {
					}
				} else {
					// download has already called onDownloaded, so only the handler is stopped
					// here.
					if (result == 1) {
						Logger.info();
						handler.removeCallbacksAndMessages(null);
						cancelled = true;
						return;
					}
					if (result == 2) {
						new StringBuilder(strings[0])
								.append(pushMessage.remainingRetries).toString();
						Logger.info();
						retry++;
					} else {
						// A 404 is final and reported with its own code 3 instead of 2.
						if (result == -3) {
							cancelled = true;
							DownloadService.downloadQueue.remove(pushMessage);
							handler.removeCallbacksAndMessages(null);
							callback.onFailed(3);
							return;
						}
						Logger.info();
						cancelled = true;
						DownloadService.downloadQueue.remove(pushMessage);
						handler.removeCallbacksAndMessages(null);
						callback.onFailed(2);
						return;
					}
				}
			} else {
				Logger.warn();
				if (callback != null) {
					cancelled = true;
					DownloadService.downloadQueue.remove(pushMessage);
					handler.removeCallbacksAndMessages(null);
					callback.onFailed(2);
				}
				return;
			}
		} while (true);
	}

	/**
	 * Returns true only for 2 and 3.
	 */
	public static boolean isSuccessCode(int id) {
		if (2 == id || 3 == id) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when the file is verified and reported, 2 when a mismatching file was deleted so
	 * it can be fetched again, 0 or -1 for transient failures, -3 for a 404, and -2 for everything
	 * else. If no directory type matches, the name stays empty and the method returns -2.
	 */
	private int download(Context context, DownloadListener callback,
			PushMessage task) {
		String fileUrl = task.getUrl();
		String md5sum = task.getMd5();
		String filePath = "";
		String saveTo = "";
		if (task.isDownloadDirType()) {
			filePath = PathUtils.getDownloadDir(context);
			saveTo = task.messageId + strings[11];
		} else if (task.isResourceDirType()) {
			filePath = PathUtils.getResourceDir(context);
			saveTo = task.messageId;
		} else if (task.isMessageDirType()) {
			filePath = PathUtils.getMessageDir(context, task.messageId);
			saveTo = task.messageId + CryptoUtils.hash(task.getUrl());
		}
		if (!TextUtils.isEmpty(fileUrl) && !TextUtils.isEmpty(filePath)
				&& !TextUtils.isEmpty(saveTo)) {
			new StringBuilder(strings[12]).append(fileUrl).append(strings[7])
					.append(filePath).append(strings[13]).append(saveTo)
					.toString();
			Logger.debug();
			File filedir = new File(filePath);
			if (!filedir.isDirectory()) {
				filedir.mkdirs();
			}
			// A recorded length above zero means an earlier attempt learned the full length and
			// may have written part of the file, so the resume branch is taken.
			long fileLock = state.getLong(fileUrl, -1L);
			File saveToFile = null;
			if (fileLock <= 0L) {
				saveToFile = new File(filePath, saveTo);
				// An existing non-empty file with no recorded length is checked rather than
				// fetched: the request is sent only to read its length, and no body is copied.
				if (saveToFile.exists() && saveToFile.length() > 0L) {
					if (saveToFile.length() > 0L) {
						HttpGet realSaveFile = createGetRequest(fileUrl, -1L);
						DefaultHttpClient client = createHttpClient();
						HttpResponse resp = null;
						try {
							long length = 0L;
							resp = client.execute(realSaveFile);
							length = getContentLength(resp);
							// A size mismatch deletes the file and returns 2 so the next attempt
							// fetches it afresh; if deletion fails, -2 ends the download.
							if (saveToFile.length() != length) {
								new StringBuilder(strings[5])
										.append(saveToFile.length())
										.append(strings[14]).append(length)
										.toString();
								Logger.debug();
								if (saveToFile.delete()) {
									return 2;
								} else {
									Logger.error();
									return -2;
								}
							}
							if (!FileChecker.matchesMd5(md5sum, saveToFile)) {
								new StringBuilder(strings[5])
										.append(saveToFile.length())
										.append(strings[14]).append(length)
										.toString();
								Logger.debug();
								if (saveToFile.delete()) {
									return 2;
								} else {
									Logger.error();
									return -2;
								}
							}
						} catch (ClientProtocolException e1) {
							Logger.exception();
							return -2;
						} catch (IOException e) {
							Logger.exception();
							return -1;
						} catch (DownloadException e) {
							Logger.exception();
							return -2;
						} finally {
							// Each attempt builds its own client, shut down here on every exit
							// from the try.
							client.getConnectionManager().shutdown();
						}
						Logger.info();
						if (callback != null) {
							// true marks a file that was already present; the download paths pass
							// false.
							callback.onDownloaded(saveToFile.getAbsolutePath(), true);
						}
						return 1;
					} else {
						Logger.error();
						return -2;
					}
				} else {
					Logger.verbose();
					// No start offset is passed, so the whole file is requested.
					HttpGet realSaveFile = createGetRequest(fileUrl, -1L);
					DefaultHttpClient client = createHttpClient();
					BufferedInputStream bufferedInputStream = null;
					FileOutputStream fileOutputStream = null;
					BufferedOutputStream bufferOutputStream = null;
					HttpEntity entity = null;
					InputStream inputStream = null;
					HttpResponse response = null;
					try {
						response = client.execute(realSaveFile);
						if (response != null) {
							int responseCode = response.getStatusLine()
									.getStatusCode();
							if (responseCode == HttpStatus.SC_OK) {
								entity = response.getEntity();
								if (entity.isStreaming()) {
									long length = getContentLength(response);
									// The length is saved before any byte is written, so if this
									// attempt breaks off the next one resumes instead of starting
									// over.
									state.putLong(fileUrl, length);
									// The retry budget is rescaled to the file size; for example
									// 25 MiB gives 22.
									task.remainingRetries = getRetryCount(length);
									inputStream = entity.getContent();
									if (inputStream != null) {
										bufferedInputStream = new BufferedInputStream(
												inputStream);
										// Deleting and recreating leaves an empty file, so writing
										// starts at offset zero.
										saveToFile.delete();
										saveToFile.createNewFile();
										fileOutputStream = new FileOutputStream(
												saveToFile);
										bufferOutputStream = new BufferedOutputStream(
												fileOutputStream);
										byte[] tmp = new byte[1024];
										long totalReadBytes = 0;
										int readBytes = 0;
										while ((readBytes = bufferedInputStream
												.read(tmp)) != -1) {
											if (cancelled) {
												Logger.warn();
												throw new DownloadException(
														strings[8]);
											}
											bufferOutputStream.write(tmp, 0,
													readBytes);
											totalReadBytes += readBytes;
											bytesDownloaded = totalReadBytes;
											totalBytes = length;
										}
										bufferOutputStream.flush();
										// Both size and MD5 must match; a failed check deletes the
										// file but keeps the state entry, so the next attempt
										// takes the resume branch, recreates the file and starts
										// from offset zero.
										if (null == saveToFile
												|| saveToFile.length() != length
												|| !FileChecker.matchesMd5(md5sum,
														saveToFile)) {
											Logger.warn();
											if (!saveToFile.delete()) {
												Logger.error();
												return -2;
											}
											return 2;
										}
										// Clearing the entry means a later run for the same URL
										// takes the existing-file check.
										state.remove(fileUrl);
										if (callback != null) {
											callback.onDownloaded(saveToFile
													.getAbsolutePath(), false);
										}
										return 1;
									} else {
										Logger.warn();
										return 0;
									}
								} else {
									Logger.error();
									return -2;
								}
							}
							// Reached only for statuses other than 200, since every 200 path
							// returns above.
							if (responseCode == HttpStatus.SC_NOT_FOUND) {
								// 文件404, 不重新下载
								new StringBuilder(strings[3]).append(fileUrl)
										.toString();
								Logger.info();
								return -3;
							} else {
								new StringBuilder(strings[6]).append(responseCode)
										.toString();
								Logger.warn();
								return -2;
							}
						} else {
							Logger.warn();
							return 0;
						}
					} catch (DownloadException e) {
						Logger.exception();
						return -2;
					} catch (FileNotFoundException e) {
						Logger.exception();
						return -2;
					} catch (NumberFormatException e) {
						Logger.exception();
						return -2;
					} catch (ClientProtocolException e) {
						Logger.exception();
						return -2;
					} catch (IllegalStateException e) {
						Logger.exception();
						return -2;
					} catch (IOException e) {
						Logger.exception();
						return -1;
					} finally {
						closeStreams(inputStream, bufferedInputStream,
								fileOutputStream, bufferOutputStream, entity);
						client.getConnectionManager().shutdown();
					}
				}
			} else {
				Logger.debug();
				saveToFile = new File(filePath, saveTo);
				// The start offset is the current file size; a missing file is recreated empty and
				// starts from zero.
				long totalReadBytes = fileLock;
				if (saveToFile.exists()) {
					Logger.verbose();
					totalReadBytes = saveToFile.length();
				} else {
					Logger.verbose();
					totalReadBytes = 0L;
					try {
						saveToFile.createNewFile();
					} catch (IOException e) {
						Logger.exception();
						return -2;
					}
				}

				new StringBuilder(strings[9]).append(totalReadBytes)
						.toString();
				Logger.debug();
				// Sets the budget from the recorded full length when the message has none yet.
				if (-1 == task.remainingRetries) {
					Logger.info();
					task.remainingRetries = getRetryCount(fileLock);
				}
				HttpGet realSaveFile = createGetRequest(fileUrl, totalReadBytes);
				DefaultHttpClient client = createHttpClient();
				BufferedInputStream bufferedInputStream = null;
				FileOutputStream fileOutputStream = null;
				BufferedOutputStream bufferOutputStream = null;
				HttpEntity entity = null;
				InputStream inputStream = null;
				HttpResponse response = null;
				try {
					response = client.execute(realSaveFile);
					if (response != null) {
						int responseCode = response.getStatusLine()
								.getStatusCode();
						if (responseCode == HttpStatus.SC_OK || responseCode == HttpStatus.SC_PARTIAL_CONTENT) {
							entity = response.getEntity();
							if (entity.isStreaming()) {
								long length = getContentLength(response);
								// The length still to come plus what is on disk must equal the
								// recorded total. With 5000 recorded and 2000 on disk, a 206 reply
								// of 3000 passes, while a server that ignores the offset and sends
								// all 5000 gives 7000; the entry and file are then dropped and 0
								// makes the constructor retry from scratch.
								if ((length + totalReadBytes) != fileLock) {
									Logger.error();
									state.remove(fileUrl);
									if (saveToFile.delete()) {
									} else {
										Logger.error();
									}
									return 0;
								}
								inputStream = entity.getContent();
								if (inputStream != null) {
									bufferedInputStream = new BufferedInputStream(
											inputStream);
									// Opened in append mode so new bytes follow the part already
									// on disk.
									fileOutputStream = new FileOutputStream(
											saveToFile, true);
									bufferOutputStream = new BufferedOutputStream(
											fileOutputStream);
									byte[] tmp = new byte[1024];
									int readBytes = 0;
									while ((readBytes = bufferedInputStream
											.read(tmp)) != -1) {
										if (cancelled) {
											Logger.warn();
											throw new DownloadException(
													strings[8]);
										}
										bufferOutputStream.write(tmp, 0,
												readBytes);
										totalReadBytes += readBytes;
										bytesDownloaded = totalReadBytes;
										totalBytes = fileLock;
									}
									bufferOutputStream.flush();
									Logger.info();
									// The file is compared with the recorded total, not with the
									// length of this response.
									if (null == saveToFile
											|| saveToFile.length() != fileLock
											|| !FileChecker.matchesMd5(md5sum,
													saveToFile)) {
										Logger.warn();
										if (!saveToFile.delete()) {
											Logger.error();
											return -2;
										}
										return 2;
									}
									state.remove(fileUrl);
									if (callback != null) {
										callback.onDownloaded(saveToFile
												.getAbsolutePath(), false);
									}
									return 1;
								} else {
									Logger.warn();
									return 0;
								}
							} else {
								Logger.error();
								return -2;
							}
						} else if (responseCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
															// not satisfiable
							Logger.error();
							// The saved offset is refused by the server, so the entry and file are
							// discarded and 0 lets the next attempt start over.
							state.remove(fileUrl);
							if (saveToFile.delete()) {
							} else {
								Logger.error();
							}
							return 0;
						} else if (responseCode == HttpStatus.SC_NOT_FOUND) {
							// 文件404, 不重新下载
							new StringBuilder(strings[3]).append(fileUrl)
									.toString();
							Logger.info();
							return -3;
						} else {
							new StringBuilder(strings[6]).append(responseCode)
									.toString();
							Logger.warn();
							return -2;
						}
					} else {
						Logger.warn();
						return 0;
					}
				} catch (DownloadException e) {
					Logger.exception();
					return -2;
				} catch (FileNotFoundException e) {
					Logger.exception();
					return -2;
				} catch (NumberFormatException e) {
					Logger.exception();
					return -2;
				} catch (ClientProtocolException e) {
					Logger.exception();
					return -2;
				} catch (IllegalStateException e) {
					Logger.exception();
					return -2;
				} catch (IOException e) {
					Logger.exception();
					return -1;
				} finally {
					closeStreams(inputStream, bufferedInputStream,
							fileOutputStream, bufferOutputStream, entity);
					client.getConnectionManager().shutdown();
				}
			}
		} else {
			new StringBuilder(strings[15]).append(fileUrl).append(strings[10])
					.append(filePath).append(strings[4]).append(saveTo)
					.toString();
			Logger.error();
			return -2;
		}
	}

	/**
	 * Closes the outer wrappers before the streams they wrap, then consumes the entity; each step
	 * skips null and swallows its IOException so one failure does not skip the rest.
	 */
	private static void closeStreams(InputStream in,
			BufferedInputStream bufferedInputStream,
			FileOutputStream fileOutputStream,
			BufferedOutputStream bufferOutputStream, HttpEntity entity) {
		if (bufferOutputStream != null) {
			try {
				bufferOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
			}
		}
		if (bufferedInputStream != null) {
			try {
				bufferedInputStream.close();
			} catch (IOException e) {
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * HTTP/1.1 client with Nagle's algorithm disabled and 30-second connect and read timeouts, so
	 * a stalled server ends the attempt with an IOException and result -1.
	 */
	private static DefaultHttpClient createHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, strings[16]);
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	/**
	 * Adds two fixed headers to every request; a start of zero or more adds a third header made
	 * from a prefix and the offset, while -1 leaves it out.
	 */
	private static HttpGet createGetRequest(String fileUrl, long start) {
		HttpGet realSaveFile = new HttpGet(fileUrl);
		realSaveFile.addHeader(strings[21], strings[24]);
		realSaveFile.addHeader(strings[23], strings[22]);
		if (start >= 0L) {
			String pos = new StringBuilder(strings[20]).append(start).append("")
					.toString();
			realSaveFile.addHeader(strings[19], pos);
		}
		return realSaveFile;
	}

	/**
	 * Returns the header's value only when it parses to a positive number; a missing or
	 * non-positive value throws DownloadException, and a non-numeric one throws
	 * NumberFormatException from Long.valueOf.
	 */
	private static long getContentLength(HttpResponse response)
			throws DownloadException {
		Header contentLen = response.getFirstHeader(strings[17]);
		long l;
		if (contentLen != null && (l = Long.valueOf(contentLen.getValue()).longValue()) > 0L) {
			return l;
		}
		throw new DownloadException(strings[18]);
	}

	/**
	 * Ten attempts per whole 10 MiB (0xa00000 bytes), clamped so anything under 10 MiB gives 10
	 * and 60 MiB or more gives 50, then ten percent more, truncated: 35 MiB gives 3, then 30, then
	 * 33, and 0 bytes gives 11.
	 */
	private static int getRetryCount(long mFileSize) {
		long count = mFileSize / 0xa00000L;
		if (count < 1L) {
			count = 10L;
		} else if (count > 5L) {
			count = 50L;
		} else {
			count = count * 10L;
		}
		// 保险系数
		return (int) ((int) count * 1.1);
	}
}
