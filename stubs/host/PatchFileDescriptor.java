package host;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Build step standing in for Android's java.io.FileDescriptor, whose hidden getInt$/setInt$
 * accessors IceptSocket reaches by reflection: it takes the running JDK's own class bytes, adds
 * the two accessors over the descriptor's int, and writes the class under the directory given,
 * which the test JVM puts in with --patch-module java.base=DIR. Nothing of the JDK is committed.
 */
public final class PatchFileDescriptor {

    private PatchFileDescriptor() {
    }

    public static void main(String[] args) throws Exception {
        byte[] original;
        try (InputStream in = Object.class.getResourceAsStream("/java/io/FileDescriptor.class")) {
            original = in.readAllBytes();
        }
        ClassWriter writer = new ClassWriter(0);
        new ClassReader(original).accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visitEnd() {
                MethodVisitor get = cv.visitMethod(Opcodes.ACC_PUBLIC, "getInt$", "()I", null, null);
                get.visitCode();
                get.visitVarInsn(Opcodes.ALOAD, 0);
                // Android's FileDescriptor keeps the number in its descriptor field, but the JDK
                // class keeps it in fd, so both accessors read and write that field.
                get.visitFieldInsn(Opcodes.GETFIELD, "java/io/FileDescriptor", "fd", "I");
                get.visitInsn(Opcodes.IRETURN);
                get.visitMaxs(1, 1);
                get.visitEnd();
                MethodVisitor set = cv.visitMethod(Opcodes.ACC_PUBLIC, "setInt$", "(I)V", null, null);
                set.visitCode();
                set.visitVarInsn(Opcodes.ALOAD, 0);
                set.visitVarInsn(Opcodes.ILOAD, 1);
                set.visitFieldInsn(Opcodes.PUTFIELD, "java/io/FileDescriptor", "fd", "I");
                set.visitInsn(Opcodes.RETURN);
                set.visitMaxs(2, 2);
                set.visitEnd();
                super.visitEnd();
            }
        }, 0);
        File out = new File(args[0], "java/io/FileDescriptor.class");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(writer.toByteArray());
        }
    }
}
