/*
 * Stand-in for JNA's Kernel32 (Windows' kernel32.dll) on Linux, where JNA refuses every StdCallLibrary call.
 * It comes ahead of jna-platform on the class path of the tests and of stubs/run. A handle carries the pid;
 * the calls act on this machine's processes.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public interface Kernel32 {
    Kernel32 INSTANCE = new Kernel32() { };

    default WinNT.HANDLE OpenProcess(int fdwAccess, boolean fInherit, int dwProcessId) {
        return new WinNT.HANDLE(new Pointer(dwProcessId));
    }

    default boolean TerminateProcess(WinNT.HANDLE hProcess, int uExitCode) {
        return ProcessHandle.of(Pointer.nativeValue(hProcess.getPointer())).map(ProcessHandle::destroyForcibly).orElse(false);
    }

    // A handle holds no resource here
    default boolean CloseHandle(WinNT.HANDLE hObject) {
        return true;
    }

    default boolean QueryFullProcessImageName(WinNT.HANDLE hProcess, int dwFlags, char[] lpExeName, IntByReference lpdwSize) {
        try {
            String exe = "/proc/" + Pointer.nativeValue(hProcess.getPointer()) + "/exe";
            String path = Files.readSymbolicLink(Paths.get(exe)).toString().replace(" (deleted)", "");
            path.getChars(0, path.length(), lpExeName, 0);
            lpdwSize.setValue(path.length());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
