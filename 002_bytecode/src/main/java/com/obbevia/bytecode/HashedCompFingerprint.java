package com.obbevia.bytecode;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HashedCompFingerprint {
    
    //Logger related
    private static final Logger LOGGER = LoggerFactory.getLogger(HashedCompFingerprint.class.getName());
    
    public TreeMap<Integer, HashedClassFingerprint> hashedClassMap = new TreeMap<>();
    
    public HashedCompFingerprint() {
    }
    
    public HashedCompFingerprint(CompFingerprint jfp) {
        ClassFingerprint cfp;
        
        for (String s : jfp.getClassMap().keySet()) {
            cfp = jfp.getClassMap().get(s);
            HashedClassFingerprint hcfp = new HashedClassFingerprint(cfp);
            hashedClassMap.put(s.hashCode(), hcfp);
        }
    }
    
    /**
     * Hashing implementation:
     * 
     * The implementation of creating the hash uses the Util.hashBytes function to
     * generate a hash from seperate hashes representing each important part of the
     * comp. So at this step, we put the bytes of the keyset of the hashedClassMap
     * (which are all the hashcodes of the different classes represented by the comp),
     * as well as the bytes of the values of hashedClassMap (which are already 
     * hashed in the HashedClassFingerprint class) into the arraylist.
     */
    public String hash() {
        
        List<byte[]> hashes = Lists.newArrayList();
        
        for (final Integer i: hashedClassMap.keySet()) {
            hashes.add(Ints.toByteArray(i));
        }
        
        for (final HashedClassFingerprint p: hashedClassMap.values()) {
            hashes.add(p.getHash());
        }
        
        if (hashes.isEmpty()) {
            return null;
        } else {
            return Hex.encodeHexString(Util.hashBytes(hashes));
        }
    } 
    
    /*
    * Converts current instance of a Hashed Comp Fingerprint into a Comp Fingerprint
    */
    public CompFingerprint convertHashedCompFingerprint(){
        //Signature map for comp
        final ImmutableMap.Builder<String, ClassFingerprint> classMap 
                = new ImmutableMap.Builder<>();
        
        //convert the HashedClassFingerprint for each class into a ClassFingerprint
        for (Integer i : hashedClassMap.keySet()) {
            HashedClassFingerprint hcfp = hashedClassMap.get(i);
            ClassFingerprint cf = new ClassFingerprint(hcfp);           
            classMap.put(i.toString(), cf);       
        }
        
        //put the 'new class fingerprint' into a comp fingerprint
        return new CompFingerprint(classMap.build());
        
    }
    
    
    
    public ByteArrayOutputStream serializeClassMap() throws IOException{
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try (ZipOutputStream zos = new ZipOutputStream(baos)){
            //ZipEntry is the actual file contained in the zip file
            ZipEntry ze = new ZipEntry("_file_");
            zos.putNextEntry(ze);
            
            //This is the stream we are serializing our hashed class map into
            ObjectOutputStream oos = new ObjectOutputStream(zos);
            //Write our hashed class map in the output stream
            oos.writeObject(hashedClassMap);
            
            zos.closeEntry();
        }
        
        return baos;
        
    }
    
    public void deserializeClassMap(final InputStream is) throws IOException{
        
        try {
            ZipInputStream zin = new ZipInputStream(is);
            zin.getNextEntry();
            try(ObjectInputStream ois = new ObjectInputStream(zin)) {
                this.hashedClassMap = (TreeMap<Integer, HashedClassFingerprint>) ois.readObject();
                zin.close();
            } catch (ClassNotFoundException ex){
                LOGGER.error("Class not found"+ ex.getMessage());
                throw new IOException(ex);
            }
        } catch (FileNotFoundException ex){
            LOGGER.error("Hashed fingerprint file not found"+ex.getMessage());
            throw ex;
        } catch (IOException ex){
            LOGGER.error("Cannot deserialize class map from hashedjarfingerprint"+ex.getMessage());
            throw ex;
        }
        LOGGER.debug("Deserialized classmap");
        
    }
        
}
