/*
 * Turns an integer error code into the Korean message shown to the user, through one static lookup
 * with no instance state, so callers just pass a code and display the returned string. The codes
 * fall into network, server, core (demuxer, decoder, renderer, device), system and file groups,
 * and most groups have a general entry plus specific ones.
 */
package net.zenritra.beatplayer.error;

import net.zenritra.beatplayer.BeatItem;

/**
 * The case labels below are BeatItem's constants, and inheriting from it lets them be written
 * without qualification.
 */
public class ErrorMessageManager extends BeatItem {

    /**
     * Accepts any int: a listed code gets its own text, and every other value falls to the default
     * branch, which gives the generic unknown-error text.
     */
    public static String getErrorMessage (int code) {
        String message = "알수없는 오류가 발생했습니다.";

        // Java needs each label to be a distinct compile-time constant, so if two BeatItem
        // constants shared a value this switch would not compile; one would never silently hide
        // the other.
        switch (code) {
            case GENERAL_NETWORK_ERROR:
                message = "알수 없는 네트워크 오류가 발생했습니다.";
                break;
            case HOST_NOT_FOUND:
                message = "호스트를 찾을수 없습니다.";
                break;
            case NO_ADDRESS_FOUND:
                message = "네트워크 주소를 찾을수 없습니다.";
                break;
            case DNS_ERROR:
                message = "DNS 오류가 발생했습니다.";
                break;
            // This shows the same text as HOST_NOT_FOUND, so the user cannot tell these two codes
            // apart.
            case EMPTY_URL:
                message = "호스트를 찾을수 없습니다.";
                break;
            case NETWORK_READ_ERROR:
                message = "네트워크에 있는 파일을 읽을수가 없습니다.";
                break;
            case GENERAL_SERVER_ERROR:
                message = "알수없는 서버 에러가 발생했습니다.";
                break;
            case SERVER_FILE_NOT_FOUND:
                message = "서버에 파일이 존재하지 않습니다.";
                break;
            case SERVER_UNEXPECTED_RESPONSE:
                message = "예상치 못한 서버 오류가 발생했습니다.";
                break;
            case DOWNLOAD_SIZE_MISMATCH:
                message = "다운로드된 파일의 크기가 서버와 일치하지 않습니다.";
                break;
            case GENERAL_CORE_ERROR:
                message = "알수 없는 코어 오류가 발생했습니다.";
                break;
            case CORE_DEMUXER_ERROR:
                message = "코어 디먹서에서 오류가 발생했습니다.";
                break;
            case DEMUXER_OPEN_ERROR:
                message = "디먹서에서 열기 오류가 발생했습니다.";
                break;
            case DEMUXER_NO_STREAM:
                message = "디먹서에서 스트림 오류가 발생했습니다.";
                break;
            case DEMUXER_READ_ERROR:
                message = "디먹서에서 읽기 오류가 발생했습니다.";
                break;
            case CORE_DECODER_ERROR:
                message = "디코더에서 오류가 발생했습니다.";
                break;
            case AUDIO_DECODER_OPEN_ERROR:
                message = "오디오 디코더에서 오류가 발생했습니다.";
                break;
            case VIDEO_DECODER_OPEN_ERROR:
                message = "비디오 디코더에서 오류가 발생했습니다.";
                break;
            case CORE_RENDERER_ERROR:
                message = "코어 렌더러에서 오류가 발생했습니다.";
                break;
            case AUDIO_RENDERER_OPEN_ERROR:
                message = "오디오 렌더러에서 오류가 발생했습니다.";
                break;
            case VIDEO_RENDERER_OPEN_ERROR:
                message = "비디오 렌더러에서 오류가 발생했습니다.";
                break;
            case CORE_DEVICE_ERROR:
                message = "코어 디바이스에서 오류가 발생했습니다.";
                break;
            case AUDIO_DEVICE_OPEN_ERROR:
                message = "오디오 디바이스에서 오류가 발생했습니다.";
                break;
            case VIDEO_DEVICE_OPEN_ERROR:
                message = "비디오 디바이스에서 오류가 발생했습니다.";
                break;
            // System group: only a general failure and an out-of-memory case have their own text.
            case GENERAL_SYSTEM_ERROR:
                message = "시스템에서 알수없는 오류가 발생했습니다.";
                break;
            case SYSTEM_OUT_OF_MEMORY:
                message = "시스템 메모리 부족으로 오류가 발생했습니다.";
                break;
            case GENERAL_FILE_ERROR:
                message = "알수 없는 파일 오류가 났습니다.";
                break;
            case EMTPY_FILENAME:
                message = "파일 이름이 비어있습니다.";
                break;
            case FILE_NOT_FOUND:
                message = "파일을 찾을수 없습니다.";
                break;
            case ACCESS_DENIED:
                message = "파일에 대한 접근 권한이 없습니다.";
                break;
            case FILE_OPEN_ERROR:
                message = "파일을 열수가 없습니다.";
                break;
            case INVALID_FORMAT:
                message = "유효하지 않은 파일 포맷입니다.";
                break;
            case INVALID_KEY:
                message = "유효하지 않은 인증 키입니다.";
                break;
            case FILE_READ_ERROR:
                message = "파일을 읽을수 없습니다.";
                break;
            case FILE_WRITE_ERROR:
                message = "파일을 쓸수 없습니다.";
                break;
            // UNKNOWN_ERROR, the default branch and the starting value all give the same text, so
            // an unmapped code reads exactly like an explicit unknown error.
            case UNKNOWN_ERROR:
                message = "알수없는 오류가 발생했습니다.";
                break;
            default:
                message = "알수없는 오류가 발생했습니다.";
        }

        return message;
    }

}
