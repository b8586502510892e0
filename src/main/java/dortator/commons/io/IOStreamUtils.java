/*
 * Encodes values as a tagged binary format over DataOutput and decodes them from DataInput, plus
 * small stream helpers for copying, draining and closing. Every value starts with one tag byte:
 * writeDataObject picks the tag, from JavaType.DataTypeMap for classes found there or from
 * instanceof checks for maps, lists, arrays, exceptions and Streamable objects, and writeBaseData
 * emits the payload. readDataObject switches on the same tag to rebuild the value, recursing into
 * containers. readMap, readDataArray and readStringA decode the count-prefixed layouts that
 * writeDataArray and writeStringA produce. Writer and reader must agree on every tag and field
 * order, so a change on one side needs the matching change on the other.
 */
package dortator.commons.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dortator.commons.java.JavaType;
import dortator.commons.util.ExceptionUtils;

public class IOStreamUtils {
	
	
	/** Longest string (in chars) that always fits into one writeUTF call (at most 3 bytes per char). */
	protected static final int MaxUtfSize=65535/3;

	
	/**
	 * Pumps bytes through a 4 KB buffer until read returns -1 and returns the total copied;
	 * neither stream is flushed or closed, so the caller owns both.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		int n=0;
	    byte[] buffer = new byte[1024*4];
	    int count = 0;
	     
	    // A read of zero bytes just loops again; only a negative count ends the copy.
	    while ((count = in.read(buffer)) >= 0) {
	    	out.write(buffer, 0, count);
	    	n+=count;
	    }
	    return n;
	}
	
	/**
	 * Reads the stream to its end into memory; a null stream yields null rather than an empty
	 * array, and the stream is left open.
	 */
	public static byte[] toByteArray( final InputStream in) throws IOException{
		byte[] bs;
        if ( in == null )
            bs = null;
        else {
        	ByteArrayOutputStream out=new ByteArrayOutputStream();
        	copy(in,out);
            bs = out.toByteArray();
        }
        return bs;
}
	

	/**
	 * Drains the reader in 16K-char blocks into one string; an empty reader gives an empty string,
	 * and the reader is not closed.
	 */
	public static String toString(final Reader reader) throws IOException {
	    StringBuffer sb = new StringBuffer();
	    char[] buffer = new char[1024*16];
	    int count = 0;
	    
	    while ((count = reader.read(buffer)) >= 0) {
	    	sb.append(buffer,0,count);
	    }
	    return sb.toString();
	}
	
	/**
	 * Writes one value as a tag byte plus payload, recursing into containers so each element
	 * carries its own tag. Null maps to tag 0; classes found in JavaType.DataTypeMap go to
	 * writeBaseData; anything else must match one of the instanceof checks, or a RuntimeException
	 * is thrown before any byte is written for it.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	public final static void writeDataObject(DataOutput ous,Object obj) throws IOException{
		// The lookup is keyed by the exact runtime class from getClass().
		Integer otype=obj==null?Integer.valueOf(0):JavaType.DataTypeMap.get(obj.getClass());
		if(otype!=null){
			writeBaseData(ous, otype,obj);
		}else{
		    // 25 Streamable, 29 map, 34 map array, 35 exception, 41 content output, 42 list, 28 object array
		    final int nType =obj instanceof Streamable? 25:
                obj instanceof java.util.Map?29:
                obj instanceof java.util.Map[]?34:
                obj instanceof Throwable?35:
                obj instanceof ContentOutput?41:
                obj instanceof java.util.List?42:
                obj instanceof Object[]?28:
                0;
		    // The order of the instanceof chain decides overlaps: a Streamable that is also a Map
		    // is written as 25, and a Map[] gets 34 before the general Object[] test can claim it
		    // as 28.
		    if(nType==0){
		        throw new RuntimeException("writeDataObject:unknown "+obj.getClass()+" "+obj);
		    }else{
		        ous.writeByte(nType);
		        switch(nType){
                    // The class name comes first because readDataObject loads the class by that
                    // name and calls its public constructor taking a DataInput, which must consume
                    // exactly what writeObject wrote.
                    case 25:
                        ous.writeUTF(obj.getClass().getName());
                        ((Streamable)obj).writeObject(ous);
                        break;
		            // Count, then alternating key and value entries in keySet order; on reading,
		            // readMap with putNull true rebuilds a HashMap and drops any pair whose key
		            // reads back null.
		            case 29:
		                Map<?,?> map=(Map<?, ?>) obj;
		                ous.writeInt(map.size());
		                for(Object key:map.keySet()){
		                    writeDataObject(ous, key);
		                    writeDataObject(ous, map.get(key));
		                }
		                break;
                    // Map arrays and plain object arrays share the count-then-elements layout;
                    // only the tag tells readDataObject to allocate a Map[] instead of an
                    // Object[].
                    case 28:
                    case 34:
		                Object[] items=(Object[]) obj;
		                ous.writeInt(items.length);
		                for(int i=0;i<items.length;i++){
		                    writeDataObject(ous, items[i]);
		                }
		                break;
                    // Elements are written by index, and the reader always returns an ArrayList
                    // whatever List class was written.
                    case 42:
		                List<?> v=(List<?>) obj;
		                int n=v.size();
		                ous.writeInt(n);
		                for(int i=0;i<n;i++){
		                    writeDataObject(ous, v.get(i));
		                }
		                break;
                    // The payload layout is left entirely to AbsContentOutput.writeObject.
                    case 41:
		                AbsContentOutput.writeObject((ContentOutput) obj,ous);
		                break;
                    // Only the message survives: readDataObject case 35 rebuilds a plain
                    // RuntimeException, so the original exception class is not restored.
                    case 35:
		                writeException(ous, (Throwable)obj);
		                break;
		            default:
		                throw new RuntimeException("writeDataObject:unknown "+obj.getClass()+" "+obj);
		        }
		    }
		}
	}

	/**
	 * Writes the tag byte and payload for a value whose tag is already known; the tag may be
	 * rewritten first, so the byte written can differ from the type argument. Each case casts ob
	 * to the class its tag names, so a mismatched pair throws ClassCastException.
	 */
	private final static void writeBaseData(DataOutput ous,int type,Object ob) throws IOException{
	    // strings too long for a single writeUTF are written in chunks
	    if(type==7 && ((String)ob).length()>MaxUtfSize){
            // Example: a 50,000-char string exceeds 21,845 chars, so it goes out as tag 18 in
            // chunks instead of hitting writeUTF's 65,535-byte limit.
            type=18;
        }        
	    // a BigInteger outside the long range is written as a BigDecimal of scale 0
	    if(type==6 && ((BigInteger)ob).bitLength()>63){
            // Example: 2^70 has bitLength 71, so it cannot survive longValue and is sent as
            // BigDecimal 2^70 with scale 0; it reads back as a BigDecimal, not a BigInteger.
            type=10;
            ob=new BigDecimal((BigInteger)ob);
        }
		// The tag is written after the two rewrites above, so it names the final encoding.
		ous.writeByte(type);
		switch(type){
			case 0://null
				break;
			case 1://Boolean
				ous.writeBoolean((Boolean)ob);
				break;
			case 2://Byte
				ous.writeByte(((Number)ob).byteValue());
				break;
            case 3://Short
                ous.writeShort(((Number)ob).shortValue());
                break;
            case 4://Integer
                ous.writeInt(((Number)ob).intValue());
				break;

            case 5://Long
				ous.writeLong(((Number)ob).longValue());
				break;
            case 6://BigInteger
                // Reached only with a bitLength of at most 63, so longValue keeps the exact value.
                ous.writeLong(((Number)ob).longValue());
                break;

            case 7://String
				ous.writeUTF((String)ob);
				break;
            case 8://Float
				ous.writeFloat((Float)ob);
				break;
            case 9://Double
				ous.writeDouble((Double)ob);
				break;
            // Example: 12.345 has scale 3; moving the point right gives 12345, whose
            // two's-complement bytes 0x30 0x39 go out as length 2, the bytes, then scale 3.
            case 10:{//BigDecimal
		            BigDecimal x=(BigDecimal) ob;
		            // the scale is read back unsigned, so a negative one is written as scale 0
		            if(x.scale()<0)x=x.setScale(0);
		            int scale=x.scale();
		            byte[] bs = x.movePointRight(scale).toBigInteger().toByteArray();
		            // Both the byte length and the scale travel as unsigned 16-bit shorts, so
		            // larger values cannot be encoded and are rejected before anything beyond the
		            // tag is written.
		            if(bs.length>0xFFFF || scale>0xFFFF){
		                throw new RuntimeException();
		            }
		            ous.writeShort(bs.length);
		            ous.write(bs);
		            ous.writeShort(scale);
		            }
                break;
            case 11://java.util.Date
		            // Date-like values keep only their millisecond time and are read back into the
		            // same class.
		            ous.writeLong(((java.util.Date)ob).getTime());
				break;
            case 12://java.sql.Date
	                ous.writeLong(((java.sql.Date)ob).getTime());
	                break;
            case 13://Timestamp
		            ous.writeLong(((java.sql.Timestamp)ob).getTime());
                break;

            case 15://Character
		            ous.writeChar((Character)ob);
				break;
            // Tags 16 and 100 share one layout of an int length plus raw bytes, and both are read
            // back as byte[].
            case 16://byte[]
            case 100:
		            ous.writeInt(((byte[])ob).length);
		            ous.write((byte[])ob);
				break;
            case 19:{//byte[][]
		            byte[][] items=(byte[][])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                // A null row is marked by length -1, which readDataObject turns back into
		                // a null row.
		                if(items[i]==null){
		                    ous.writeInt(-1);
		                }else{
		                    ous.writeInt(items[i].length);
		                    ous.write(items[i]);
		                }
		            }
		        }
		        break;
            case 18:{//long String

                String text=(String)ob;
                // Ceiling division: for 50,000 chars in chunks of 21,845, (50,000 + 21,844) /
                // 21,845 = 3 chunks covering 0-21,845, 21,845-43,690 and 43,690-50,000.
                int n=(text.length() + MaxUtfSize - 1) / MaxUtfSize;
                ous.writeInt(n);
                for(int i=0;i<n;i++){
                    // The last chunk runs to the end of the string because it may be shorter than
                    // MaxUtfSize.
                    ous.writeUTF(text.substring(i*MaxUtfSize, i==n-1?text.length():(i+1)*MaxUtfSize));
                }
                }
                break;
            case 28:{//Object[]
		            Object[] items=(Object[])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                writeDataObject(ous, items[i]);
		            }
		        }
				break;
            case 31:{//Object[][]
		            Object[][] items=(Object[][])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                // Each row goes through writeDataArray, so a null row is written as -1 and
		                // comes back null through readDataArray.
		                writeDataArray(ous, items[i]);
		            }
		        }
				break;
            case 33:{//String[]
		            String[] items=(String[])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                // Elements are tagged one by one; passing 7 back through writeBaseData
		                // means an over-long element is still switched to chunked tag 18.
		                writeBaseData(ous, items[i]==null?0:7, items[i]);
		            }
				}
	            break;
            case 32:{//int[]
		            int[] items=(int[])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                ous.writeInt(items[i]);
		            }
				}
	            break;
	        case 37:{//long[]
	                long[] items=(long[])ob;
	                ous.writeInt(items.length);
	                for(int i=0;i<items.length;i++){
	                    ous.writeLong(items[i]);
	                }
	            }
	            break;
	        case 36:{//short[]
	                short[] items=(short[])ob;
	                ous.writeInt(items.length);
	                for(int i=0;i<items.length;i++){
	                    ous.writeShort(items[i]);
	                }
	            }
                break;
	        case 38:{//boolean[]
	                boolean[] items=(boolean[])ob;
	                ous.writeInt(items.length);
	                for(int i=0;i<items.length;i++){
	                    ous.writeBoolean(items[i]);
	                }
	            }
                break;
	        case 40:{//double[]
                    double[] items=(double[])ob;
                    ous.writeInt(items.length);
                    for(int i=0;i<items.length;i++){
                        ous.writeDouble(items[i]);
                    }
	            }
                break;
	        case 39:{//float[]
                    float[] items=(float[])ob;
                    ous.writeInt(items.length);
                    for(int i=0;i<items.length;i++){
                        ous.writeFloat(items[i]);
                    }
	           }
                break;
	        case 43:{//String[][]
		            String[][] items=(String[][])ob;
		            ous.writeInt(items.length);
		            for(int i=0;i<items.length;i++){
		                // Rows use writeStringA's presence-byte layout rather than tagged
		                // elements, so each string must fit one writeUTF call of 65,535 encoded
		                // bytes, or writeUTF throws UTFDataFormatException.
		                writeStringA(ous, items[i]);
		            }
				}
		        break;
		    default:
		    	throw new RuntimeException("writeDataObject:unknown type "+type+","+ob.getClass()+","+ob);
		}
	}

	/**
	 * Reads one tagged value and returns it, recursing for container elements; an unknown tag
	 * throws a RuntimeException. Tags 17 and 27 decode the same way as 0 and 29.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
    public final static Object readDataObject(DataInput ins) throws IOException{
		Object o;
		// The tag is a signed byte; every tag handled here, 100 included, lies within 0 to 127.
		byte obType=ins.readByte();
		switch(obType){
			case 0://null
				o=null;
				break;
			case 1:{//Boolean
					boolean b=ins.readBoolean();
					// Returns the shared Boolean constants rather than new instances.
					o=b?Boolean.TRUE:Boolean.FALSE;
				}
				break;
			case 2://Byte
				o= ins.readByte();
				break;
			case 3://Short
                o= ins.readShort();
				break;
            case 4://Integer
				o= ins.readInt();
				break;
            case 5://Long
				o= ins.readLong();
				break;
			case 7://String
				o= ins.readUTF();
				break;
            case 10://BigDecimal
		            // Mirrors the writer: unsigned 16-bit length, two's-complement unscaled bytes,
		            // then an unsigned scale, so the scale read here is never negative.
		            byte[] unscaledBytes=new byte[ins.readUnsignedShort()];
		            ins.readFully(unscaledBytes);
		            BigInteger bi=new BigInteger(unscaledBytes);
		            int scale=ins.readUnsignedShort();
		            o=new BigDecimal(bi,scale);
                break;
            case 6://BigInteger
                o=BigInteger.valueOf(ins.readLong());
                break;
            case 8://Float
				o=ins.readFloat();
				break;
            case 9://Double
				o=ins.readDouble();
				break;
            case 11://java.util.Date
	            o=new java.util.Date(ins.readLong());
	            break;
            case 12://java.sql.Date
                o=new java.sql.Date(ins.readLong());
                break;
            case 13://Timestamp
                o=new java.sql.Timestamp(ins.readLong());
                break;
            case 15://Character
				o=ins.readChar();
				break;
            case 16://byte[]
            case 100:
            {
	            	// A negative length makes the array allocation throw
	            	// NegativeArraySizeException; the same holds for every count-prefixed array
	            	// read below.
	            	byte[] b=new byte[ins.readInt()];
	            	ins.readFully(b);
	            	o=b;
            	}
	            break;
            case 19:{//byte[][]
	            	byte[][] bs=new byte[ins.readInt()][];
	            	o=bs;
	            	for(int i=0;i<bs.length;i++){
	            		int n=ins.readInt();
	            		// -1 marks a null row written by writeBaseData; that row stays null.
	            		if(n>=0){
	            			bs[i]=new byte[n];
	            			ins.readFully(bs[i]);
	            		}
	            	}
	            }
	            break;
            // Concatenates the chunks from writeBaseData tag 18 back into one string.
            case 18:{//long String in chunks
                int n=ins.readInt();
                StringBuilder sb=new StringBuilder();
                for(int i=0;i<n;i++){
                    sb.append(ins.readUTF());
                }
                o=sb.toString();
                }
                break;
            case 17://null
	            o=null;
	            break;
            case 14:{//String from raw bytes
	            	byte[] b=new byte[ins.readInt()];
	            	ins.readFully(b);
	            	// new String(byte[]) decodes with the platform default charset, so the result
	            	// depends on the JVM's default.
	            	o=new String(b);
            	}
	            break;
            case 29://Map
            	o=readMap(ins,null, true);
            	break;
            case 34://Map[]
            case 28://Object[]
            case 33:{//String[]
            	int n=ins.readInt();
            	Object[] items;
            	// The runtime class of the array follows the tag, so a String[] or Map[] is
            	// returned as that type, and an element of another type makes the store throw
            	// ArrayStoreException.
            	if(obType==33){
            	    items=new String[n];
            	    o=items;
            	}else if(obType==34){
            	    items=new Map[n];
            	    o=items;
            	}else{
            	    items=new Object[n];
            	    o=items;
            	}
            	for(int i=0;i<n;i++){
            		// Each element carries its own tag; String[] elements may arrive as tag 7 or
            		// as chunked tag 18.
            		items[i]=readDataObject(ins);
            	}
            }
            break;
            case 32:{//int[]
                    int n=ins.readInt();
                    int[] a=new int[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readInt();
                    }
                }
                break;
            case 37:{//long[]
                    int n=ins.readInt();
                    long[] a=new long[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readLong();
                    }
                }
                break;
            case 36:{//short[]
                    int n=ins.readInt();
                    short[] a=new short[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readShort();
                    }
                }
                break;
            case 38:{//boolean[]
                    int n=ins.readInt();
                    boolean[] a=new boolean[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readBoolean();
                    }
                }
                break;
            case 40:{//double[]
                    int n=ins.readInt();
                    double[] a=new double[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readDouble();
                    }
                }
                break;
            case 39:{//float[]
                    int n=ins.readInt();
                    float[] a=new float[n];
                    o=a;
                    for(int i=0;i<n;i++){
                        a[i]=ins.readFloat();
                    }
                }
                break;
            case 31:{//Object[][]
	            	int n=ins.readInt();
	            	Object[][] items=new Object[n][];
	            	o=items;
	            	for(int i=0;i<n;i++){
	            		items[i]=readDataArray(ins,null);
	            	}
	            }
	            break;
            case 42:{//List
                    int n=ins.readInt();
                    List<Object> v=new ArrayList<Object>();
                    for(int i=0;i<n;i++){
                        v.add(readDataObject(ins));
                    }
                    o=v;
                }
                break;
            case 30:{//exception with message only
	            	String s=ins.readUTF();
	            	// An empty message is turned back into null.
	            	if(s.length()==0){
	            		s=null;
	            	}
	            	o=new RuntimeException(s);
	            }
	            break;
            case 43:{//String[][]
                    int n=ins.readInt();
                    String[][] items=new String[n][];
                    o=items;
                    for(int i=0;i<n;i++){
                        items[i]=readStringA(ins);
                    }
                }
                break;
            // Tag 27 is decoded exactly like tag 29.
            case 27://Map
            	o=readMap(ins,null, true);
            	break;
            case 35:{//exception written by writeException
                    // The flag bits match writeException: the strings for bit 1 (error code) and
                    // bit 4 (stack) are read and discarded, bit 2 is the message, and bit 8
                    // consumes one extra byte; only the message is kept.
                    int flags=ins.readShort();
                    if((flags&1)!=0){
                        ins.readUTF();
                     }
                     String msg=null;
                     if((flags&2)!=0){
                         msg=ins.readUTF();
                     }
                     if((flags&4)!=0){
                         ins.readUTF();
                     }
                     if((flags&8)!=0){
                         ins.readByte();
                     }
                     o=new RuntimeException(msg);
                }
                break;

            case 25:{//Streamable: class name, then built via its DataInput constructor
                    try {
                        // The class is loaded without being initialized, through this class's
                        // loader, and asSubclass rejects any class not implementing Streamable
                        // with a ClassCastException, which is converted below.
                        Class<? extends Streamable> cls=Class.forName(ins.readUTF(),false,IOStreamUtils.class.getClassLoader()).asSubclass(Streamable.class);
                        // getConstructor finds only public constructors, so the class needs a
                        // public one taking a DataInput.
                        Constructor<?> constructor=cls.getConstructor(DataInput.class);
                        o=constructor.newInstance(ins);
                    } catch (IOException e) {
                        // I/O failures keep their type; every other throwable, reflection errors
                        // included, goes through ExceptionUtils.toRuntimeException.
                        throw e;
                    } catch (Throwable e) {
                        throw ExceptionUtils.toRuntimeException(e);
                    }
                }
                break;
            case 26:{//Serializable
                    ObjectInputStream objIns;
                    // Reuses an existing ObjectInputStream; otherwise ins must be an InputStream
                    // for the cast, and the new ObjectInputStream reads a serialization header
                    // before the object.
                    if(ins instanceof ObjectInputStream){
                        objIns=(ObjectInputStream)ins;
                    }else{
                        objIns=new ObjectInputStream((InputStream)ins);
                    }
                    try {
                        o=objIns.readObject();
                    } catch (ClassNotFoundException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                break;

            default:
				throw new RuntimeException("readDataObject:unknown type "+obType);
		}
		return o;
	}

	/**
	 * Writes flags (1 error code, 2 message, 4 stack) followed by the flagged strings.
	 */
	protected static final void writeException(DataOutput ous,Throwable ex) throws IOException{
        // The message falls back to "(" + toString() + ")" when null, so it is never null below
        // and flag 2 is always set.
        String errorCode=null;
        String msg=ex.getMessage();
        if(msg==null){
            msg="("+ex.toString()+")";
        }
        // A message over 21,845 chars may exceed writeUTF's limit, so it is cut by trimUTF8 to at
        // most 65,535 encoded bytes.
        if(msg!=null && msg.length()>MaxUtfSize){
            msg=trimUTF8(msg,65535);
        }
        String stack=null;
        if(stack!=null && stack.length()>MaxUtfSize){
            stack=trimUTF8(stack,65535);
        }
       
        // Each set bit announces one UTF string that follows, in the order code, message, stack;
        // readDataObject case 35 tests the same bits.
        int flags=(stack==null?0:4)
                 |(msg==null?0:2)
                 |(errorCode==null?0:1);
        ous.writeShort((short)flags);
        if(errorCode!=null){
            ous.writeUTF(errorCode);
        }
        if(msg!=null){
            ous.writeUTF(msg);
        }
        if(stack!=null){
            ous.writeUTF(stack);
        }
	}

    /**
     * Cuts the string so that its modified UTF-8 length does not exceed maxUtf8Len.
     */
    protected static final String trimUTF8(String str,int maxUtf8Len){
        // Counts bytes the way modified UTF-8 does: 1 for 0x0001 to 0x007F, 3 above 0x07FF, and 2
        // otherwise, which is why the NUL char 0x0000 falls into the two-byte branch.
        int strlen = str.length();
        char c;
        int utflen   = 0;
        for (int i = 0 ; i < strlen ; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
            // Cuts before the char that overflows. Example: with a limit of 5, "ab" + U+20AC + "c"
            // counts 1, 2, 5, 6, so at 6 it returns the first three chars.
            if(utflen>maxUtf8Len){
                str=str.substring(0, i);
                break;
            }
        }
        return str;
     }

 
	/**
	 * A null array is written as -1, otherwise the count then tagged elements; readDataArray reads
	 * it back.
	 */
	private final static void writeDataArray(DataOutput ous,Object[] a) throws IOException{
		if(a==null){
			ous.writeInt(-1);
		}else{
			ous.writeInt(a.length);
	        for(int i=0;i<a.length;i++){
	          	writeDataObject(ous,a[i]);
	        }
		}
	}

	/**
	 * Each entry gets a presence byte, 0 for null or 1 followed by writeUTF, and a null array is
	 * written as -1; readStringA is the matching reader.
	 */
	public final static void writeStringA(DataOutput os, String[] a) throws IOException {
	    if(a==null){
	        os.writeInt(-1);
	    }else{
	        os.writeInt(a.length);
	        for(int i=0;i<a.length;i++){
	            os.writeByte(a[i]==null?0:1);
	            if(a[i]!=null){
	                os.writeUTF(a[i]);
	            }
	        }
	    }
	}

	/**
	 * The two-argument form also drops entries whose value reads back null.
	 */
	public final static <K,V> Map<K,V> readMap(DataInput ins,Map<K,V> a) throws IOException{
		return readMap(ins,  a,false);
	}

	/**
	 * Reads a map written as a count followed by key/value pairs; -1 leaves the map as given,
	 * -2 carries an error message. Null keys are skipped, null values only kept if putNull.
	 */
	@SuppressWarnings("unchecked")
	public final static <K,V> Map<K,V> readMap(DataInput ins,Map<K,V> a,boolean putNull) throws IOException{
		Object o;
		int n=ins.readInt();
		// -1 returns the given map unchanged, which is null when none was passed.
		if(n==-1){
			o=null;
		}else if(n==-2){
			throw new RuntimeException(ins.readUTF());
		}else{
			if(a==null){
				a=new HashMap<K, V>();
			}
	    	// A duplicate key overwrites the earlier pair through put.
	    	for(int i=0;i<n;i++){
	    		Object key=readDataObject(ins);
	    		o=readDataObject(ins);
	    		if(key!=null && (o!=null || putNull)){
	    			a.put((K) key,(V)o);
	    		}
	    	}
	    }
		return a;
	}

	
	/**
	 * Reads the writeDataArray layout: -1 gives null, -2 throws with the message that follows,
	 * otherwise n tagged elements. With c given, the array's component type is c, so an element of
	 * another type throws ArrayStoreException; a null c gives an Object[].
	 */
	@SuppressWarnings("unchecked")
    public final static <T> T[] readDataArray(DataInput ins,Class<? extends T> c) throws IOException{
		Object o;
		int n=ins.readInt();
		if(n==-1){
			o=null;
		}else if(n==-2){
			throw new RuntimeException(ins.readUTF());
		}else{
			Object[] a;
			if(c==null){
				a=new Object[n];
			}else{
				a=(Object[])Array.newInstance(c, n);
			}
	    	for(int i=0;i<n;i++){
	    		a[i]=readDataObject(ins);
	    	}
	    	o=a;
	    }
		return (T[]) o;
	}
	
	/**
	 * Matches writeStringA: -1 gives null, -2 throws the error message that follows, otherwise
	 * each entry is a presence byte then a UTF string.
	 */
	public final static String[] readStringA(DataInput ins) throws IOException {
		String[] a=null;
		int n=ins.readInt();
		if(n!=-1){
            if(n==-2){
                throw new RuntimeException(ins.readUTF());
            }
            a=new String[n];
	    	for(int i=0;i<n;i++){
	    		a[i]=ins.readByte()==0?null:ins.readUTF();
	    	}
	    }
		return a;
	}

	/**
	 * Big-endian int from four bytes starting at start.
	 */
	public final static int toInt(byte[] a,int start){
		// Example: bytes 0x00 0x00 0x01 0x02 give 258; masking with 0xFF stops negative bytes from
		// sign-extending. Indexes start through start+3 must be in range.
		return ((a[start+0] & 0xFF) << 24) | 
				((a[start+1] & 0xFF) << 16) | 
				((a[start+2] & 0xFF) << 8) |
				((a[start+3] & 0xFF) << 0);
	}

	
	/**
	 * Closes and swallows any Exception; null is ignored. Errors still propagate, since only
	 * Exception is caught.
	 */
	public static final void closeQuietly(AutoCloseable closeable){
	    if(closeable !=null){
	        try {
                closeable.close();
            } catch (Exception e) {
            }
	    }
	}

    public static DataInputStream toDataInputStream(InputStream is) {
        // Avoids double wrapping: null stays null, and an existing DataInputStream is returned as
        // is.
        return  is==null || is instanceof  DataInputStream?(DataInputStream) is:new DataInputStream(is);
    }
}
