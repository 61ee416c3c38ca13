/*
 * Holds one resource, either as an in-memory byte array or as a file, together with a set of
 * string properties, and reports its length. The setData methods switch between the two sources
 * and reset the length, and openStream reads from whichever source is current.
 */
package com.melrinia.ui;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Контейнер ресурсов.
 */
public class ResourceHolder
{
	private byte[] data; 
        private File file;
        private Properties properties;
        private long length;
        private boolean fromFile;

	public ResourceHolder()
	{
           properties = new Properties();
	}

        public ResourceHolder(byte[] data, Properties aProperties)
        {
          this.data = data;
          this.length=data.length;
          // A given Properties object is kept as is, not copied, so the caller and this holder
          // share it.
          properties = aProperties==null?new Properties():aProperties;
        }

	public ResourceHolder
        (
          File file, 
          Properties aProperties
        )
        {
           this.file=file;

           // The file must be a readable regular file; otherwise the constructor throws
           // IllegalArgumentException carrying its path.
           if
           (
                this.file.isFile() && 
                this.file.exists() && 
                this.file.canRead()
           )
                properties=(aProperties==null)?new Properties():aProperties;
           else
                throw new IllegalArgumentException(file.toString());
           this.fromFile=true;
           this.length=file.length();

           // Records the file's bare name under the property key File.
           properties.put("File",file.getName());
        }

        public void setData(byte[] data)
        {
           this.data=data;
           file=null;
           this.length=data.length;
           this.fromFile=false;
        }

        public void setData(File file)
        {
           this.file=file;
           data=null;
           this.length=file.length();
           this.fromFile=true;
        }

	public Properties getProperties()
	{
		return(properties);
	}

	public String getProperty(String name)
	{
		return(properties.getProperty(name));
	}

        public Enumeration getPropertyNames()
        {
          return(this.properties.propertyNames());
        }

        public Object setProperty(String key,String value)
        {
          return(this.properties.put(key,value));
        }

        /**
         * Each call opens a new stream that the caller must close; it returns null when neither a
         * file nor bytes are set.
         */
        public InputStream openStream() throws IOException
        {
          if
          (
            fromFile && file!=null
          )
          {
             return(new FileInputStream(file));
          }
          else if(data!=null)
                return(new ByteArrayInputStream(data));

          return(null);
        }

        public long getLength()
        {
           return(this.length);
        }
}
