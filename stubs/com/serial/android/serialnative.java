// Stand-in for the head unit's serial driver (a JNI library on the device): port N is the file ttyS<N>
// in the folder that the system property serial.dir names (java.io.tmpdir by default).
package com.serial.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class serialnative {
	private final List<FileOutputStream> m_files = new ArrayList<FileOutputStream>();

	public int jni_serial_open(int port){
		String dir = System.getProperty("serial.dir", System.getProperty("java.io.tmpdir"));
		try{
			m_files.add(new FileOutputStream(new File(dir, "ttyS" + port)));
			return m_files.size() - 1;
		}catch(IOException e){
			return -1;
		}
	}

	public int jni_serial_setup(int fd, int baud, int bits, char parity, int stop){
		return fd >= 0 && fd < m_files.size() ? 0 : -1;
	}

	public int jni_serial_write(int fd, byte[] data, int len){
		if(fd < 0 || fd >= m_files.size()){
			return -1;
		}
		try{
			m_files.get(fd).write(data, 0, len);
			return len;
		}catch(IOException e){
			return -1;
		}
	}

	public int jni_serial_close(int fd){
		if(fd < 0 || fd >= m_files.size()){
			return -1;
		}
		try{
			m_files.get(fd).close();
			return 0;
		}catch(IOException e){
			return -1;
		}
	}
}
