/*
 * Builds, stores and compares a fingerprint of a set of compiled classes, kept as a map from class
 * name to ClassFingerprint. Each class file goes through an ASM ClassReader, a
 * RemappingClassAdapter with a CompClassRemapper, and a CompClassVisitor, which together fill
 * per-class working sets that are then frozen into a ClassFingerprint. The map can be filled from
 * a JAR stream or from raw class bytes, or it can be replaced by deserialization. diff compares
 * the map with another map. isSimilar and getSimilarity then score that result against this same
 * map, because they look up each modified class and method in it.
 */
package com.obbevia.bytecode;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.io.IOUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.RemappingClassAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * We build a fingerprint for each JAR file by reading java class files in the
 * JAR file.
 */
public class CompFingerprint {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CompFingerprint.class.getName());
    
    /**
     * Map between class names and their fingerprints.
     */
    private Map<String, ClassFingerprint> classMap = Maps.newHashMap();
    
    public CompFingerprint() {
        
        // Starts with a mutable HashMap, so read and readSetOfClasses can put entries into it.
        this(new HashMap<>());
    }

    /**
     * The map is stored as given, not copied, and read and readSetOfClasses put into it. If an
     * ImmutableMap is passed, any later read throws UnsupportedOperationException.
     */
    public CompFingerprint(final Map<String, ClassFingerprint> classMap) {
       
        this.classMap = classMap;
    }
    
    /**
     * New classes are added on top of whatever the map already holds. A class whose name is
     * already a key replaces the earlier fingerprint.
     */
    public void read(final InputStream is) throws IOException {
        
        JarInputStream jis = new JarInputStream(is);
        // readEntries buffers every .class entry before any of them is parsed, so the whole set of
        // class bytes is held in memory at once.
        for (Map.Entry<JarEntry, InputStream> entry : readEntries(jis)
                .entrySet()) {
            // All the working sets are fresh for each class, so nothing carries over from one
            // class to the next.
            Set<String> imports = new HashSet<>();
            Set<String> calledMethods = new HashSet<>();
            Set<String> algorithmsSet = new HashSet<>(); //Set of keywords for security
            
            
            Set<String> methodsSet = new HashSet<>(); //Set of methods
            Set<String> fieldsSet = new HashSet<>(); //Set of fields
            Map<String, List<Integer>> methodsMap 
                    = new HashMap<>();
        
            
            // The imports set is handed only to the remapper, so that is the only way it gets
            // filled.
            CompClassRemapper entryCCR = new CompClassRemapper(imports);

            ClassReader entryCR = new ClassReader(entry.getValue());

            CompClassVisitor ccv = new CompClassVisitor("", fieldsSet, methodsSet, methodsMap, calledMethods, algorithmsSet, Opcodes.ASM5);

            // Every name in the class passes through the remapper before CompClassVisitor sees it.
            ClassVisitor cv = new RemappingClassAdapter(ccv, entryCCR);
            
            // EXPAND_FRAMES asks ASM to pass stack map frames to the visitor in expanded form.
            entryCR.accept(cv, ClassReader.EXPAND_FRAMES);
            
            // The working collections are copied into immutable ones. The methodsSet is not part
            // of the fingerprint.
            final ClassFingerprint classSig = new ClassFingerprint(Util.immutableMapConstruct(methodsMap), 
                                                                   ImmutableSet.copyOf(fieldsSet), 
                                                                   ImmutableSet.copyOf(calledMethods), 
                                                                   ImmutableSet.copyOf(imports),
                                                                   ImmutableSet.copyOf(algorithmsSet));
            
            // The key is the class name that the visitor recorded while visiting, not the name of
            // the JAR entry.
            classMap.put(ccv.getClassName(), classSig);

        }
    }
    
    //Driver for comparing two Class files only
    public void readSetOfClasses(final Set<byte[]> classSet) throws IOException {
        
        // Each byte array must hold one complete class file. It goes through the same steps as one
        // JAR entry in read.
        for (byte[] barr: classSet) {
            InputStream is = new ByteArrayInputStream(barr);
            Set<String> imports = new HashSet<>();
            Set<String> calledMethods = new HashSet<>();
            Set<String> algorithmsSet = new HashSet<>(); //Set of keywords for security
            
            Set<String> methodsSet = new HashSet<>(); //Set of methods
            Set<String> fieldsSet = new HashSet<>(); //Set of fields
            Map<String, List<Integer>> methodsMap 
                    = new HashMap<>();

            CompClassRemapper entryCCR = new CompClassRemapper(imports);

            ClassReader entryCR = new ClassReader(is);

            CompClassVisitor ccv = new CompClassVisitor("", fieldsSet, methodsSet, methodsMap, calledMethods, algorithmsSet, Opcodes.ASM5);

            ClassVisitor cv = new RemappingClassAdapter(ccv, entryCCR);
            
            entryCR.accept(cv, ClassReader.EXPAND_FRAMES);
            
            final ClassFingerprint classSig = new ClassFingerprint(Util.immutableMapConstruct(methodsMap), 
                                                                   ImmutableSet.copyOf(fieldsSet), 
                                                                   ImmutableSet.copyOf(calledMethods), 
                                                                   ImmutableSet.copyOf(imports),
                                                                   ImmutableSet.copyOf(algorithmsSet));
            
            classMap.put(ccv.getClassName(), classSig);
        }
    }
    
    
        
    /**
     * Uses plain Java serialization of the whole map. Closing the ObjectOutputStream flushes it
     * into baos before baos is returned.
     */
    public ByteArrayOutputStream serializeClassMap() throws IOException{
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try(ObjectOutputStream oos = new ObjectOutputStream(baos)){
            oos.writeObject(classMap);
        }
        
        return baos;     
    }

    /**
     * Replaces the current map with the one read from the stream. Closing the ObjectInputStream
     * also closes the given stream. A ClassNotFoundException is logged and rethrown wrapped in an
     * IOException.
     */
    public void deserializeClassMap(final InputStream is) throws IOException{
        
        try(ObjectInputStream ois = new ObjectInputStream(is)) {
            this.classMap = (Map<String, ClassFingerprint>) ois.readObject();
        } catch (ClassNotFoundException ex){
            LOGGER.error("Class not found"+ ex.getMessage());
            throw new IOException(ex);
        } 
        
    }
    
    /**
     * Computes the difference between current fingerprint and the new one that
     * is passed in.
     * 
     * @param othersig new signature
     * @return the difference
     */
    public CompDiffInfo diff(final Map<String, ClassFingerprint> othersig) {
        
        final ImmutableList.Builder<String> classesAdded 
                = new ImmutableList.Builder<>();
 
        final ImmutableMap.Builder<String, ClassDiffInfo> classesModified 
                = new ImmutableMap.Builder<>();
        
        ClassDiffInfo classdiff;
        // A class found only in othersig counts as added. A class found in both maps counts as
        // modified only if at least one of its five change lists is non-empty, so unchanged
        // classes appear in no list. For example, with this map {A,B} and othersig {B,C}: C is
        // added, A is removed, and B is modified only if it changed.
        for (final String otherclass : othersig.keySet()) {
            if (!classMap.containsKey(otherclass)) {
                classesAdded.add(otherclass);
            } else {
                classdiff = classMap.get(otherclass)
                        .diffClass(othersig.get(otherclass));
                if (!classdiff.getFieldsAdded().isEmpty() || 
                    !classdiff.getFieldsRemoved().isEmpty() || 
                    !classdiff.getMethodsAdded().isEmpty() ||
                    !classdiff.getMethodsRemoved().isEmpty() ||
                    !classdiff.getChangedMethods().isEmpty()) {
                    classesModified.put(otherclass, classdiff);
                }
            }
        }
        // Util.addedItems is called here with the two key sets in the opposite order to the added
        // side. This gives the classes that are in this map but not in othersig.
        final ImmutableList<String> classesRemoved 
                = Util.addedItems(ImmutableSet.copyOf(othersig.keySet()), 
                ImmutableSet.copyOf(classMap.keySet()));

        return new CompDiffInfo(classesAdded.build(), classesRemoved, 
                classesModified.build());
    }
    
    public boolean isSimilar(CompDiffInfo jdf, 
                                    final double classSim, 
                                    final double methodSim,
                                    final double fieldSim,
                                    final double insnSim) {

        // The count is the current classes plus the added ones. For example, 8 current classes, 2
        // added and 1 removed gives 10, so classesSame = 1 - 3/10 = 0.7.
        final int numofClasses = classMap.size() + jdf.getClassesAdded().size();
        // If there are no classes on either side, the result is not similar.
        if (numofClasses == 0) return false;
        
        //The number of classes that are similar
        double classesSame = 1 - (((double) (jdf.getClassesAdded().size() + jdf.getClassesRemoved().size())/(double) (numofClasses)));
        
        if (classesSame >= classSim) {
            String modifiedClass;
            ClassDiffInfo di;
            Iterator<String> it = jdf.getClassesModified().keySet().iterator(); 

            while (it.hasNext()) {
                modifiedClass = it.next();
                di = jdf.getClassesModified().get(modifiedClass);
                // Modified classes come from diff, so each one is a key in classMap as long as jdf
                // was made by this same instance.
                final int numofMethods = classMap.get(modifiedClass).getMethodsMap().size() + di.getMethodsAdded().size();
                final int numofFields = classMap.get(modifiedClass).getFieldsSet().size() + di.getFieldsAdded().size();

                //The number of methods remaining after the diff
                double methodsSame = numofMethods == 0 ? 1 : 1 - (((double) (di.getMethodsAdded().size() + di.getMethodsRemoved().size()) / (double) (numofMethods)));

            
                //The number of fiels remaining after the diff
                double fieldsSame = numofFields == 0 ? 1 : 1 - (((double) (di.getFieldsAdded().size() + di.getFieldsRemoved().size()) / (double) (numofFields)));

                // A single modified class below the method or field threshold makes the whole
                // result false.
                if (methodsSame >= methodSim && fieldsSame >= fieldSim) {

                    String modifiedMethod;
                    MethodDiffInfo mdi;

                    for (Iterator<String> iterator = di.getChangedMethods().keySet().iterator(); iterator.hasNext();) {

                        modifiedMethod = iterator.next();
                        mdi = di.getChangedMethods().get(modifiedMethod);
                        // The denominator is the method's current opcode count plus the opcodes
                        // added. A method with zero in total is skipped.
                        final int numofInsn = classMap.get(modifiedClass).getMethodsMap().get(modifiedMethod).getOpCodes().size() + mdi.getInsnAdded().size();

                        if (numofInsn == 0) continue;

                        //The number of instructions remaining after the diff
                        double insnSame = 1 - (((double) (mdi.getInsnAdded().size() + mdi.getInsnRemoved().size()) / (double) (numofInsn)));

                        if (insnSame < insnSim) {
                            return false;
                        }                    
                    }
                } else {
                    return false;
                }
            }
            
        } else {
            return false;
        }
         
        // Reached only if every check passes. When no class is modified, passing the class ratio
        // alone is enough.
        return true;
    }
    
    /*
    @Param CompDiffInfo - these are the differences between the new JAR and this fingerprint
    Returns a measure of similarity between these ranging from 0 to 1 
    (1 means exact match)
    */
    public double getSimilarity(CompDiffInfo jdf){

        
        //if both new jar and jdf are empty return 0.
        if (jdf.isEmpty() && classMap.isEmpty()) {
            // Both the diff and this map are empty, so the score is 0, not 1.
            return 0;
        }
        
        int numofClasses = classMap.size() + jdf.getClassesAdded().size();
        String modifiedClass;
        Iterator<String> it;
        ClassDiffInfo di;
        Iterator<String> iterator;
        String modifiedMethod;
        MethodDiffInfo mdi;
        
        // The score starts at 1 and stays 1 if no classes are counted.
        double simMeasure = 1;
        
        //The number of classes that are similar
        double classSim = 1 - (((double) (jdf.getClassesAdded().size() + jdf.getClassesRemoved().size())/(double) (numofClasses)));
        double methodSim = 1;
        double fieldSim = 1;
        double insnSim = 1;
        
        // The class ratio above is left unused in this case, so the division by zero in it has no
        // effect on the result.
        if (numofClasses == 0) {
            return simMeasure;
        }
        it = jdf.getClassesModified().keySet().iterator();
        //With no modified classes, the class similarity stands for all other measures
        if (!it.hasNext()) {
            // With no modified classes, all three sub-measures take the class ratio, so the
            // weighted sum below comes out equal to classSim.
            methodSim = classSim;
            fieldSim = classSim;
            insnSim = classSim;
        }
        while (it.hasNext()) {
            modifiedClass = it.next();
            di = jdf.getClassesModified().get(modifiedClass);
            // If a class has no methods, the continue also skips its field and instruction
            // updates.
            int numofMethods = classMap.get(modifiedClass).getMethodsMap().size() + di.getMethodsAdded().size();
            if (numofMethods == 0) continue;
            
            double methodsSame = 1 - (((double) (di.getMethodsAdded().size() + di.getMethodsRemoved().size()) / (double) (numofMethods)));
            // The running average starts at 1 and halves each time, so later classes weigh more.
            // For example, 0.5 and then 1.0 give (1+0.5)/2 = 0.75, and then (0.75+1)/2 = 0.875.
            methodSim = (methodSim + methodsSame)/2;
            int numofFields = classMap.get(modifiedClass).getFieldsSet().size() + di.getFieldsAdded().size();
            if (numofFields != 0) {
                double fieldsSame = 1 - (((double) (di.getFieldsAdded().size() + di.getFieldsRemoved().size()) / (double) (numofFields)));
                fieldSim = (fieldSim + fieldsSame)/2;
            }
            
            if (di.getChangedMethods().isEmpty()) {
                // A modified class with no changed methods pulls insnSim halfway toward 1.
                insnSim = (1 + insnSim)/2;
            }
            for (iterator = di.getChangedMethods().keySet().iterator(); iterator.hasNext();) {
                modifiedMethod = iterator.next();
                mdi = di.getChangedMethods().get(modifiedMethod);
                int numofInsn = classMap.get(modifiedClass).getMethodsMap().get(modifiedMethod).getOpCodes().size() + mdi.getInsnAdded().size();
                if (numofInsn == 0) continue;
                
                double insnSame = 1 - (((double) (mdi.getInsnAdded().size() + mdi.getInsnRemoved().size()) / (double) (numofInsn)));
                insnSim = (insnSim + insnSame)/2;
            }
        }
        // The weights 1, 0.1, 0.1 and 0.01 add up to 1.21, so the score stays in 0 to 1 when every
        // part does. For example, classSim 0.7 with the other parts at 1 gives (0.7+0.21)/1.21,
        // about 0.752.
        simMeasure = (classSim + 0.1*methodSim + 0.1*fieldSim + 0.01*insnSim)/1.21;
        // Rounds to two decimals. For example, Math.round(75.2) is 75, so the result is 0.75.
        return (double) Math.round(simMeasure * 100) / 100;
    }

    
    private Map<JarEntry, InputStream> readEntries(JarInputStream jis)
            throws IOException {
        
        // A HashMap gives no fixed order, so read processes the classes in no particular order.
        Map<JarEntry, InputStream> map = Maps.newHashMap();
        
        JarEntry jarEntry;
        while ((jarEntry = jis.getNextJarEntry()) != null) {
            
            // Directories are skipped, and the .class suffix is matched without regard to case.
            if (!jarEntry.isDirectory()
                    && jarEntry.getName().toLowerCase().endsWith(".class")) {
                
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Copies the current entry up to its end. Each entry needs its own buffered
                // stream, because the shared JarInputStream moves on to the next entry.
                IOUtils.copy(jis, baos);
                jis.closeEntry();
                
                ByteArrayInputStream bais
                        = new ByteArrayInputStream(baos.toByteArray());

                map.put(jarEntry, bais);
            } else {
                jis.closeEntry();
            }
        }
        return map;
    }

    /**
     * Returns the live map, not a copy, so changes made by a caller affect this fingerprint.
     */
    public Map<String, ClassFingerprint> getClassMap() {
        return classMap;
    }

}
