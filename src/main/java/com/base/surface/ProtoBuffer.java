/*
 * Cursor over a caller-supplied byte array that either reads or writes, as chosen by the reading
 * flag in setBuffer. Every access goes through transfer, which checks pos plus size against limit,
 * advances pos and copies in the direction that reading selects. Fixed-width numbers use the
 * ByteConverter little-endian layout, while the varint methods use a big-endian prefix code.
 * Strings are UTF-8 with either kind of length prefix.
 */
package com.base.surface;

public class ProtoBuffer 
{
	protected byte[] buf;
	/**
	 * Next index to read or write; within this class only transfer and setBuffer change it.
	 */
	protected int pos;
	/**
	 * Usable length, which may be less than buf.length.
	 */
	protected int limit;
	protected boolean reading;
	
	public ProtoBuffer(byte[] buffer,int length,boolean inOut) 
	{
		setBuffer(buffer, length, inOut);
	}
	
	/**
	 * These static helpers ignore pos and limit: they write little-endian at offset, return the
	 * byte count, and arraycopy throws if the array is too short.
	 */
	public static int putInt(byte[] data,int offset,int value)
	{
		byte[] buffer=ByteConverter.intToBytes(value);
		System.arraycopy(buffer, 0, data, offset, buffer.length);
		return buffer.length;
	}
	
	public static int putShort(byte[] data,int offset,short value)
	{
		byte[] buffer=ByteConverter.shortToBytes(value);
		System.arraycopy(buffer, 0, data, offset, buffer.length);
		return buffer.length;
	}
	
	public static short peekShort(byte[] data,int offset)
	{
		byte[] buffer=new byte[2];
		System.arraycopy(data, offset, buffer, 0, buffer.length);
		return ByteConverter.bytesToShort(buffer);
	}
	
	public static int peekInt(byte[] data,int offset)
	{
		byte[] buffer=new byte[4];
		System.arraycopy(data, offset, buffer, 0, buffer.length);
		return ByteConverter.bytesToInt(buffer);
	}
	
	/**
	 * Moves pos to an absolute offset by passing the difference to transfer with size 0, then
	 * returns the old position. From pos 10, seek(4) checks offset 4, sets pos to 4 and returns
	 * 10.
	 */
	public int seek(int offset)
	{
		int ret=pos;
		int diff=offset-pos;
		transfer(diff,0,null);
		return ret;
	}
	
	public String readString(boolean fixedSize)
	{
		int size=fixedSize?readInt():readVarint();
		// The length is checked before allocation, so a corrupt prefix throws instead of creating
		// an oversized or negative array.
		checkBounds(pos,size);
		byte[] buffer=new byte[size];
		readBytes(buffer, size);
		String ret="";
		try{
			// If decoding throws, the empty string is returned, but pos has already moved past the
			// bytes.
			ret=new String(buffer,"UTF-8");
		}
		catch(Exception e)
		{
			
		}
		return ret;
	}
	
      public void writeByte(byte b)
      {
    	  byte[] tmp=new byte[1];
    	  tmp[0]=b;
    	  writeBytes(tmp, tmp.length);
      }
      
      public void checkBounds(int offset,int size)
      {
		// Written as size > limit - offset so that offset plus size cannot overflow. With limit
		// 10, offset 8 and size 3, the test 3 > 2 throws with -65536 when reading and -65535 when
		// writing.
		if(offset<0||size<0||offset>limit||size>limit-offset)
		{
			int err_code=reading?-65536:-65535;
            String err_msg=new String("MSProtBuffer error=")+err_code;
            throw new IndexOutOfBoundsException(err_msg);
		}
      } 
      
      public void transfer(int offset,int size,byte[] dst)
      {
          // offset is relative to pos and may be negative, as seek uses it. In read mode dst is
          // filled from index offset, which readBytes keeps at 0.
          int org_pos=pos+offset;
          checkBounds(org_pos,size);
          pos=org_pos+size;
          if(dst!=null)
          {
        	  if(reading)
        	  {
        		  System.arraycopy(buf, org_pos, dst, offset, size);
        	  }
        	  else
        	  {
        		  System.arraycopy(dst, 0, buf, org_pos, size);
        	  }
          }
      }
      
      public void writeLong(long data)
      {
    	  byte[] tmp=ByteConverter.longToBytes(data);
    	  writeBytes(tmp, tmp.length);
      }
      
      public void writeMessage(Codable message)
      {
    	  message.writeTo(this);
      }
	
      public void writeString(String string,boolean fixedSize)
      {
    	  try 
    	  {
			// The prefix counts UTF-8 bytes, not chars, so "é" writes a length of 2, and an empty
			// string writes only a zero prefix.
			byte[] tmp=string.getBytes("UTF-8");
			if(fixedSize)
			{
				writeInt(tmp.length);
			}
			else
			{
				writeVarint(tmp.length);
			}		
			if(!string.isEmpty())
			{
				writeBytes(tmp, tmp.length); 
			}
		  } 
    	  catch (java.io.UnsupportedEncodingException e) 
    	  {
			
    	  }
      }
      
      public void writeShort(short sval)
      {
    	  byte[] tmp=ByteConverter.shortToBytes(sval);
    	  writeBytes(tmp, tmp.length);
      }
      
      public void readBytes(byte[] buffer,int size)
      {
    	  try
    	  {
    		  // The exception thrown here is caught within the method and the call goes on; the
    		  // copy direction comes from reading inside transfer.
    		  if(!reading)
    		  {
    			  int err_code=reading?-65532:-65531;
                  String err_msg=new String("MSProtBuffer error=")+err_code;
                  throw new Exception(err_msg);
    		  }
    	  }
    	  catch(Exception e)
    	  {
    		  
    	  }
    	  if(size==0){return;}
    	  transfer(0, size, buffer);
      }
      
      	public void setBuffer(byte[] buffer,int length, boolean inOut)
      	{
      		buf=buffer;
      		// Resetting pos lets one instance be reused on a new array.
      		pos=0;
      		limit=length;
      		reading=inOut;
      	}
      
      	public byte[] getBuffer()
      	{
      		return buf;
      	}
      
      	public int getPosition()
      	{
      		return pos;
      	}
      
      	/**
      	 * Big-endian prefix code in which the leading 1-bits of the first byte give the number of
      	 * extra bytes. Up to 0x7F takes 1 byte; up to 0x3FFF takes 2 (10xxxxxx); up to 0x1FFFFF
      	 * takes 3 (110xxxxx); up to 0x0FFFFFFF takes 4 (1110xxxx); larger and negative values take 0xF0
      	 * plus 4 bytes. Example: 300 (0x12C) becomes 0x81 0x2C. Returns the number of bytes written.
      	 */
      	public int writeVarint(int data)
		{
		    // Five bytes fit the longest form, a 0xF0 marker plus four value bytes, and only the
		    // first ret bytes are written.
		    byte[] tmp=new byte[5];
		    int ret=0;
		    if(data>=0&&data<=0x7F)
		    {
		    	ret=1;
		        tmp[0]=(byte)data;
		    }
		    else if(data>=0&&data<=0x3FFF)
		    {
		    	ret=2;
		        tmp[0]=(byte)(((data&0xFF00)>>8)+0x80&0xFF);
				tmp[1]=(byte)(data&0xFF);
		    }
		    else if(data>=0&&data<=0x1FFFFF)
		    {
		    	ret=3;
		        // Bits 16 to 20 go under the 110 prefix, so 0x12345 becomes 0xC1 0x23 0x45.
		        tmp[0]=(byte)(((data&0xFF0000)>>16)+0xC0&0xFF);
		        tmp[1]=(byte)((data&0xFF00)>>8);
		        tmp[2]=(byte)(data&0xFF);
		    }
		    else if(data>=0&&data<=0x0FFFFFFF)
		    {
		    	ret=4;
		        // Bits 24 to 27 go under the 1110 prefix, so 0x0ABCDEF0 becomes 0xEA 0xBC 0xDE
		        // 0xF0.
		        tmp[0]=(byte)(((0xFF000000&data)>>24)+0xE0&0xFF);
		        tmp[1]=(byte)((data&0xFF0000)>>16);
		        tmp[2]=(byte)((data&0xFF00)>>8);
		        tmp[3]=(byte)(data&0xFF);
		    }
		    else
		    {
		        ret=5;
		        // Negative numbers take this form too, so -1 becomes 0xF0 0xFF 0xFF 0xFF 0xFF.
		        tmp[0]=(byte)0xF0;
		        tmp[1]=(byte)((0xFF000000&data)>>24);
		        tmp[2]=(byte)((data&0xFF0000)>>16);
		        tmp[3]=(byte)((data&0xFF00)>>8);
		        tmp[4]=(byte)(data&0xFF); 
		    }
		    
		    writeBytes(tmp, ret);
		    return ret;
		}
      
      	public void readMessage(Codable message)
      	{
      	    message.readFrom(this);
      	}
      	
      	public void writeBoolean(boolean data)
      	{
      		byte[] buffer=new byte[1];
      		if(data) 
      		{
      			buffer[0]=1;
      		}
      		else 
      		{
      			buffer[0]=0;
      		}
      		writeBytes(buffer, 1);
      	}
      	
      	public void writeBytes(byte[] buffer,int size) 
      	{
      		try
      		{
				if(reading)
				{
				    int err_code=reading?-65532:-65531;
				    String err_msg=new String("MSProtBuffer error=")+err_code;
				    throw new Exception(err_msg);
				}
			}
      		catch (Exception e)
			{
			
			}
      		if(size==0){return;}
      		transfer(0, size, buffer);
      	}
      	
      	public int remaining()
      	{
      		return limit-pos;
      	}
      	
      	public void writeInt(int data)
      	{
      		 byte[] tmp=ByteConverter.intToBytes(data);
      		 writeBytes(tmp, tmp.length);
      	}
      	
      	public int readVarint()
        {
        	byte[] buffer = new byte[5];
        	// The first byte decides how many more are read: none up to 0x7F, one for 0x80-0xBF,
        	// two for 0xC0-0xDF, three for 0xE0-0xEF and four for 0xF0.
        	readBytes(buffer,1); 
            int ret = 0;
            int data = (int)ByteReader.unsignedByteAt(buffer,0);
            if (data <= 0x7F) 
            {
                ret = data;
            } 
            else if (data <= 0xBF)
            {
            	byte[] tmp=new byte[1];
            	readBytes(tmp,1); 
                System.arraycopy(tmp, 0, buffer, 1, 1);
                // For 0x81 0x2C, (0x81 & 0x3F) << 8 is 0x100, and adding 0x2C gives 300.
                ret = ((((int)ByteReader.unsignedByteAt(buffer,0)) & 0x3F)<<8) + ((int)ByteReader.unsignedByteAt(buffer,1));
            }
            else if (data <= 0xDF)
            {
            	byte[] tmp=new byte[2];
            	readBytes(tmp,2); 
                System.arraycopy(tmp, 0, buffer, 1, 2);
                // + binds tighter than <<, so the middle byte is added before the second shift:
                // 0xC1 0x23 0x45 gives ((0x01 << 8) + 0x23) << 8, then plus 0x45, which is
                // 0x12345.
                ret = (((((int)ByteReader.unsignedByteAt(buffer,0)) & 0x1F)<<8) + ((int)ByteReader.unsignedByteAt(buffer,1))<<8)
                + ((int)ByteReader.unsignedByteAt(buffer,2));
            }
            else if (data <= 0xEF)
            {
            	byte[] tmp=new byte[3];
            	readBytes(tmp,3); 
                System.arraycopy(tmp, 0, buffer, 1, 3);
                ret = ((((((int)ByteReader.unsignedByteAt(buffer,0)) & 0xF)<<8) + ((int)ByteReader.unsignedByteAt(buffer,1))<<8) 
                +((int)ByteReader.unsignedByteAt(buffer,2))<<8) + ((int)ByteReader.unsignedByteAt(buffer,3));
            }
            else if (data == 0xF0)
            {
            	byte[] tmp=new byte[4];
            	readBytes(tmp,4); 
                System.arraycopy(tmp, 0, buffer, 1, 4);
                // The marker is skipped and the four bytes form a big-endian int, so 0xF0 0xFF
                // 0xFF 0xFF 0xFF reads back as -1.
                ret = (((((int)ByteReader.unsignedByteAt(buffer,1)) <<8) + ((int)ByteReader.unsignedByteAt(buffer,2))<<8)
                                  + ((int)ByteReader.unsignedByteAt(buffer,3))<<8) + ((int)ByteReader.unsignedByteAt(buffer,4));
            }
            else
            {
                // First bytes 0xF1 to 0xFF yield 0 after consuming only that one byte, and the
                // exception is caught here and not passed on.
                ret = 0;
                String err_msg="";
                try
                {
                    err_msg=new String("MSProtBuffer error=")+"-65536";
                    throw new Exception(err_msg);
                }
                catch(Exception e)
                {
                     
                }
            }
        
            return ret;
        }
      	
       public boolean readBoolean()
       {
    	   byte[] buffer=new byte[1];
    	   readBytes(buffer, 1);
    	   // Only the byte value 1 reads as true; 0 and every other value read as false.
    	   return buffer[0]==1;
       }
       
       public byte readByte()
       {
    	   byte[] buffer=new byte[1];
    	   readBytes(buffer, 1);
    	   return buffer[0];
       }
       
       public short readShort()
       {
    	  byte[] buffer=new byte[2];
          readBytes(buffer, buffer.length);
          // Fixed-width reads use the same little-endian order as writeShort, writeInt and
          // writeLong.
          return ByteConverter.bytesToShort(buffer);
       }

       public int readInt()
       {
    	  byte[] buffer=new byte[4];
          readBytes(buffer, buffer.length);
          return ByteConverter.bytesToInt(buffer);
       }
       
       public long readLong()
       {
    	   byte[] buffer=new byte[8];
           readBytes(buffer, buffer.length);
    	   return ByteConverter.bytesToLong(buffer);
       }
}
